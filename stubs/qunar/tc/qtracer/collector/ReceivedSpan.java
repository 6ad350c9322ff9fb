package qunar.tc.qtracer.collector;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the QTracer collection server (see SpanCollector): one span as it arrived,
 * read back from BaseSpan's layout.
 */
public class ReceivedSpan {
    public final String traceId;
    public final String spanId;
    public final String description;
    public final long start;
    public final long stop;
    public final Map<String, String> annotations = new LinkedHashMap<String, String>();
    public final List<String> timeline = new ArrayList<String>();
    /**
     * how many spans came in the same frame
     */
    public int batchSize = 1;

    private ReceivedSpan(DataInput in) throws IOException {
        traceId = readString(in);
        spanId = readString(in);
        description = readString(in);
        start = in.readLong();
        stop = in.readLong();
        for (int i = in.readInt(); i > 0; i--) {
            annotations.put(readString(in), readString(in));
        }
        for (int i = in.readInt(); i > 0; i--) {
            timeline.add(in.readLong() + " " + readString(in));
        }
    }

    private static String readString(DataInput in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    public static ReceivedSpan read(DataInput in) throws IOException {
        return new ReceivedSpan(in);
    }

    @Override
    public String toString() {
        return traceId + " " + spanId + " \"" + description + "\" " + (stop - start) + "ms " + annotations + " " + timeline;
    }
}
