/*
 * Carries the two ids as public final fields, set once at construction and never changed.
 */
package qunar.tc.qtracer;

/**
 * 调用方传来的trace信息
 */
public class TraceInfo {
    public final String traceId;
    public final String spanId;

    public TraceInfo(String traceId, String spanId) {
        this.traceId = traceId;
        this.spanId = spanId;
    }
}
