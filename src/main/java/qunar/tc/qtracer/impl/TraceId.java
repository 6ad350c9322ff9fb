/*
 * Builds and reads trace id strings whose last two characters, an underscore and a Sample suffix,
 * carry the sampling decision. next() assembles a new id from the app name, a compact timestamp,
 * host address, PID and a per-process sequence. sample() and mustTrace() read the suffix back.
 * traceId() keeps an incoming id, rewrites its suffix to the expected Sample, or swaps special
 * values for a fresh id.
 */
package qunar.tc.qtracer.impl;

import com.google.common.base.Objects;

import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

import qunar.tc.qtracer.Util;

// traceId: appName_yyMMdd.HHmmss.ip.pid.sequence_sample
class TraceId {
    /**
     * These are positions in Timestamp.toString(), "yyyy-mm-dd hh:mm:ss.f…". Positions 2-3, 5-6
     * and 8-9 give yyMMdd, 19 is the '.', and 11-12, 14-15 and 17-18 give HHmmss. toString always
     * includes the fraction, so position 19 exists.
     */
    private static final int[] timestampIndexes = new int[]{2, 3, 5, 6, 8, 9, 19, 11, 12, 14, 15, 17, 18};

    /**
     * This counter is shared by every thread in the process; after Integer.MAX_VALUE ids it wraps
     * to negative numbers.
     */
    private static final AtomicInteger messageOrder = new AtomicInteger(0);

    public static String next(Sample sample) {
        StringBuilder sb = new StringBuilder(40);
        String ts = new Timestamp(System.currentTimeMillis()).toString();
        for (int idx : timestampIndexes) {
            sb.append(ts.charAt(idx));
        }

        sb.append('.').append(Util.getLocalHostAddress());
        sb.append('.').append(Util.PID);

        // yyMMdd.HHmmss.ip.pid.sequence
        return Util.appName + '_' + sb.append('.').append(messageOrder.getAndIncrement()).toString() + "_" + sample.getSuffix();
    }

    public static boolean isSample(String traceId) {
        // "NO_NEW_TRACEID" counts as sampled, even though sample() would return NO for it.
        if (noNewTraceId(traceId)) return true;
        return Sample.NO != sample(traceId);
    }

    /**
     * A null id, the "DO_NOT_HAVA_TRACEID" value or an id shorter than 2 characters gives NO. An
     * id without '_' as its second-to-last character gives SHOULD. Otherwise the last character
     * decides, and an unknown suffix also gives SHOULD.
     */
    public static Sample sample(String traceId) {
        if (traceId == null) {
            return Sample.NO;
        }

        if (noTraceId(traceId)) {
            return Sample.NO;
        }

        int len = traceId.length();

        if (len < 2) {
            return Sample.NO;
        }

        char lastLast = traceId.charAt(len - 2);

        if (lastLast != '_') {
            return Sample.SHOULD;
        }

        char last = traceId.charAt(len - 1);

        if (last == Sample.NO.getSuffix()) {
            return Sample.NO;
        } else if (last == Sample.MUST.getSuffix()) {
            return Sample.MUST;
        } else {
            return Sample.SHOULD;
        }
    }

    private static boolean noTraceId(String traceId) {
        return Objects.equal(traceId, "DO_NOT_HAVA_TRACEID");
    }

    public static String traceId(Sample expected, String traceId) {
        if (traceId == null) {
            return TraceId.next(expected);
        }

        if (noTraceId(traceId)) {
            return TraceId.next(expected);
        }

        // The special values, and "on" below, are never passed along; each is replaced by a new id
        // with the expected suffix.
        if (noNewTraceId(traceId)) {
            return TraceId.next(expected);
        }

        // must和should的问题
        // on情况
        if (mustTraceId(traceId)) {
            return TraceId.next(expected);
        }

        Sample actual = sample(traceId);
        if (actual == expected) {
            return traceId;
        }

        char[] chars = traceId.toCharArray();

        // Only reachable when expected is not NO; a one-character id is replaced rather than given
        // a suffix.
        if (chars.length < 2) {
            return TraceId.next(expected);
        }

        char lastLast = chars[chars.length - 2];

        // An id with no suffix is extended by two characters; for example, "abc" becomes "abc_"
        // plus the expected suffix.
        if (lastLast != '_') {
            char[] buffer = new char[chars.length + 2];
            System.arraycopy(chars, 0, buffer, 0, chars.length);

            buffer[buffer.length - 2] = '_';
            buffer[buffer.length - 1] = expected.getSuffix();

            return new String(buffer);
        }

        // An existing suffix is overwritten in place, so the length stays the same.
        chars[chars.length - 1] = expected.getSuffix();

        return new String(chars);
    }

    private static boolean mustTraceId(String traceId) {
        return Objects.equal(traceId, "on");
    }

    /**
     * True for "on" or for any id ending in '_' followed by the MUST suffix.
     */
    public static boolean mustTrace(String traceId) {
        if (mustTraceId(traceId)) {
            return true;
        }

        if (traceId == null || traceId.length() < 2) {
            return false;
        }

        int length = traceId.length();

        char lastLast = traceId.charAt(length - 2);

        if (lastLast != '_') {
            return false;
        }

        char last = traceId.charAt(length - 1);

        return last == Sample.MUST.getSuffix();
    }

    public static boolean noNewTraceId(String traceId) {
        return Objects.equal(traceId, "NO_NEW_TRACEID");
    }

    /**
     * A null, empty or "DO_NOT_HAVE_SPANID" span id becomes "1", the same id a new root scope
     * uses.
     */
    public static String spanId(String spanId) {
        if (spanId == null || spanId.length() == 0)
            return "1";

        if (Objects.equal(spanId, "DO_NOT_HAVE_SPANID"))
            return "1";

        return spanId;
    }

    private TraceId() {
    }
}
