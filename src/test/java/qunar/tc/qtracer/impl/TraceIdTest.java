/*
 * Checks how TraceId reads the sampling decision from a trace id's suffix and writes a new
 * decision back into a caller's id.
 */
package qunar.tc.qtracer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules by which a trace id carries its sampling decision to the next service.
 */
public class TraceIdTest {

    @Test
    public void suffixTellsTheDecision() {
        // _n, _m and _s map to NO, MUST and SHOULD; an id with none of them counts as SHOULD,
        // while null and the missing-id placeholder count as NO. The plain id "on" forces MUST.
        assertEquals(Sample.NO, TraceId.sample(null));
        assertEquals(Sample.NO, TraceId.sample("DO_NOT_HAVA_TRACEID"));
        assertEquals(Sample.SHOULD, TraceId.sample("no-suffix"));
        assertEquals(Sample.NO, TraceId.sample("app_1_n"));
        assertEquals(Sample.MUST, TraceId.sample("app_1_m"));
        assertEquals(Sample.SHOULD, TraceId.sample("app_1_s"));
        assertTrue(TraceId.mustTrace("on"));
        assertTrue(TraceId.mustTrace("app_1_m"));
        assertFalse(TraceId.mustTrace("app_1_s"));
        assertTrue(TraceId.isSample("NO_NEW_TRACEID"));
    }

    @Test
    public void callersIdTakesTheNewDecision() {
        // The new decision replaces the caller's suffix or is appended to it, and "on" becomes a
        // fresh id ending _m; a missing span id starts again at 1.
        assertEquals("app_1_s", TraceId.traceId(Sample.SHOULD, "app_1_s"));
        assertEquals("app_1_n", TraceId.traceId(Sample.NO, "app_1_s"));
        assertEquals("no-suffix_n", TraceId.traceId(Sample.NO, "no-suffix"));
        assertTrue(TraceId.traceId(Sample.MUST, "on").endsWith("_m"));
        assertEquals("1", TraceId.spanId("DO_NOT_HAVE_SPANID"));
        assertEquals("1.2", TraceId.spanId("1.2"));
    }
}
