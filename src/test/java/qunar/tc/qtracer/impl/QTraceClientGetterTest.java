/*
 * Runs main in a child JVM that traces one request and returns at once, then checks from the
 * parent that the span still reaches the collector and that the JVM's exit took at least a second,
 * the wait set by closeDelayMS. main takes the ZooKeeper address as its first argument.
 */
package qunar.tc.qtracer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static qunar.tc.qtracer.TestSupport.config;
import static qunar.tc.qtracer.TestSupport.next;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

import qunar.tc.qtracer.TestSupport;
import qunar.tc.qtracer.collector.SpanCollector;

/**
 * At exit the span receiver is closed, which sends what waits and closes the connections after closeDelayMS.
 */
public class QTraceClientGetterTest {

    /** the app: traces one request and ends at once */
    public static void main(String[] args) {
        config("QTrace", "server.properties", "server.zkaddress", args[0]);
        // A 1500 ms close delay makes the wait at exit long enough to measure.
        config("QTrace", "receiver-netty.properties", "closeDelayMS", "1500");
        QTraceClientGetter.getClient().startTrace("last request").close();
        System.out.println("main done");
    }

    @Test
    public void receiverIsClosedAtExit() throws Exception {
        try (TestingServer zooKeeper = TestSupport.zooKeeper();
             SpanCollector collector = new SpanCollector(zooKeeper.getConnectString(), 0)) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The child runs this class's main with the parent's classpath and logging config, and
            // stderr is merged into stdout so one reader sees both.
            Process app = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    "-Djava.util.logging.config.file=" + System.getProperty("java.util.logging.config.file"),
                    QTraceClientGetterTest.class.getName(), zooKeeper.getConnectString())
                    .redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(app.getInputStream(), "UTF-8"));
            // Lines are echoed until main prints its marker, and the clock starts only after that,
            // so the measured time excludes startup.
            for (String line = output.readLine(); line != null && !line.equals("main done"); line = output.readLine()) {
                System.out.println(line);
            }
            long mainDone = System.nanoTime();
            assertTrue(app.waitFor(10, TimeUnit.SECONDS));
            long exitTook = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mainDone);
            assertEquals(0, app.exitValue());
            assertEquals("last request", next(collector).description);
            // mainDone is taken when the parent reads the marker, which can be later than when it
            // is printed, so the check leaves room below 1500.
            assertTrue("exit took " + exitTook + "ms", exitTook >= 1000);
        }
    }
}
