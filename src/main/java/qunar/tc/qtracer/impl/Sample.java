/*
 * Each constant fixes one suffix character: SHOULD is 's', NO is 'n', MUST is 'm'.
 */
package qunar.tc.qtracer.impl;

/**
 * 采样决策, 以traceId最后的 _后缀 传递给下游
 */
enum Sample {
    SHOULD('s'), NO('n'), MUST('m');

    private final char suffix;

    Sample(char suffix) {
        this.suffix = suffix;
    }

    public char getSuffix() {
        return suffix;
    }
}
