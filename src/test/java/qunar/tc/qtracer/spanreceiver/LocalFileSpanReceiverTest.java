/*
 * Checks that, with receiver.properties choosing local for this app, sampled spans are appended to
 * the hour's file under target and unsampled ones are not. The test notes the file's length first,
 * then traces an unsampled root with a child and a sampled root with 30 children, and parses only
 * the bytes written after that point. Each record is a 16-byte separator, one byte, and a span in
 * the BaseSpan layout.
 */
package qunar.tc.qtracer.spanreceiver;

import static org.junit.Assert.assertEquals;
import static qunar.tc.qtracer.TestSupport.config;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import qunar.tc.qtracer.QTraceClient;
import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.collector.ReceivedSpan;
import qunar.tc.qtracer.impl.QTraceClientGetter;

/**
 * An app set to "local" writes its spans into the hour's file.
 */
public class LocalFileSpanReceiverTest {

    /** the spans written to the file after the first bytes */
    private static List<ReceivedSpan> spansAfter(File file, long offset) throws IOException {
        byte[] bytes;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Only the bytes after offset are read, so spans left by earlier runs in the same hour
            // are ignored.
            bytes = new byte[(int) (in.length() - offset)];
            in.seek(offset);
            in.readFully(bytes);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        List<ReceivedSpan> spans = new ArrayList<ReceivedSpan>();
        byte[] separator = new byte[16];
        try {
            // On a ByteArrayInputStream, available is the count of bytes left, so the loop stops
            // at the end of what was read.
            while (in.available() > 0) {
                in.readFully(separator);
                assertEquals("[BEGIN_OF_QSPAN]", new String(separator, "UTF-8"));
                // After the separator comes one byte that must be 0x30, then the span itself.
                assertEquals(0x30, in.readByte());
                spans.add(ReceivedSpan.read(in));
            }
        } catch (EOFException e) {
            // the last span is still being written
        }
        return spans;
    }

    @Test
    public void spansOfAnAppSetToLocalLandInTheHoursFile() throws Exception {
        System.setProperty("qunar.app.name", "fileapp");
        // default maps other apps to rpc while fileapp gets local; this is published before the
        // client is obtained.
        config("QTrace", "receiver.properties", "default", "rpc", "fileapp", "local");
        File file = new File("target", "qtracer-span." + new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date()) + ".log");
        long offset = file.length();
        QTraceClient client = QTraceClientGetter.getClient();

        // The unsampled root and its child must write nothing, since exactly 31 spans, all from
        // the sampled trace, are expected.
        config(null, "qtrace.properties", "sampleRate", "0");
        QTraceScope unsampled = client.startTrace("unsampled");
        client.startTrace("unsampled child").close();
        unsampled.close();
        config(null, "qtrace.properties", "sampleRate", "1");
        QTraceScope root = client.startTrace("root");
        String traceId = client.getCurrentTraceId();
        for (int i = 1; i <= 30; i++) {
            client.startTrace("child " + i).close();
        }
        root.close();

        List<ReceivedSpan> spans = spansAfter(file, offset);
        // Spans may be written after close returns, so the file is re-read every 50 ms for up to
        // five seconds until all 31 are there.
        for (long end = System.currentTimeMillis() + 5000; spans.size() < 31 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            spans = spansAfter(file, offset);
        }
        assertEquals(31, spans.size());
        // Children are written as they close, 1.1 to 1.30 in order, and the root last.
        for (int i = 1; i <= 30; i++) {
            ReceivedSpan span = spans.get(i - 1);
            assertEquals(traceId + " 1." + i + " child " + i, span.traceId + " " + span.spanId + " " + span.description);
        }
        assertEquals("1 root", spans.get(30).spanId + " " + spans.get(30).description);
    }
}
