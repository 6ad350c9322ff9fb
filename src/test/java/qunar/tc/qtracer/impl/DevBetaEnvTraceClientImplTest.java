/*
 * Checks that on a dev host the client traces new roots only for apps listed in the QTrace group's
 * permit.properties, while traces forced with "on" or continued from a caller are sent either way.
 */
package qunar.tc.qtracer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import qunar.tc.qtracer.QTraceClient;
import qunar.tc.qtracer.TestSupport;
import qunar.tc.qtracer.TraceInfo;

/**
 * On a dev host the client traces by itself only when the QTrace group's permit.properties allows this app.
 */
public class DevBetaEnvTraceClientImplTest extends TestSupport {

    @BeforeClass
    public static void devHost() {
        // Set before the client is obtained, so it is built for this dev host and app.
        System.setProperty("qunar.app.hostname", "l-order1.dev.cn0");
        System.setProperty("qunar.app.name", "devapp");
    }

    @Test
    public void devHostTracesByItselfOnlyWhenPermitted() throws Exception {
        QTraceClient client = QTraceClientGetter.getClient();
        assertTrue(client instanceof DevBetaEnvTraceClientImpl);
        String caller = "caller_261211.101010.10.0.0.1.42.7_s";

        client.startTrace("not permitted").close();
        client.startTrace("on", new TraceInfo("on", null)).close();
        client.startTrace("caller", new TraceInfo(caller, "1.2")).close();
        // Each config call publishes a whole new file: the second version lists only otherapp, so
        // devapp loses its permit and "other app permitted" is not sent.
        config("QTrace", "permit.properties", "switch", "true", "devapp", "true");
        client.startTrace("permitted").close();
        config("QTrace", "permit.properties", "switch", "true", "otherapp", "true");
        client.startTrace("other app permitted").close();
        client.startTrace("end", new TraceInfo("on", null)).close();

        // Exactly four spans are read, in order; the two unpermitted roots never arrive.
        List<String> arrived = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            arrived.add(next(collector).description);
        }
        assertEquals(Arrays.asList("on", "caller", "permitted", "end"), arrived);
    }
}
