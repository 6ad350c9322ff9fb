/*
 * Serializes one span into a DataOutput in the fixed layout given on the class: the three id
 * strings, the start and stop longs, then a counted list of key/value pairs and a counted list of
 * timeline entries. Subclasses fill the fields and decide through isLog whether the span is
 * recorded, while write only reads the fields.
 */
package qunar.tc.qtracer;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * span的数据, 以及它的二进制格式(本地文件和网络发送都用这一种):
 * | traceId | spanId | description | start | stop | kv数 | (key | value)* | timeline数 | (time | message)* |
 * 字符串为int长度加UTF-8字节(writeUTF超过65535字节会抛异常), null写作空串
 */
public abstract class BaseSpan {
    protected String description;
    protected String traceId;
    protected String spanId;
    protected long start;
    protected long stop;
    protected Map<String, String> traceInfo;
    protected List<TimelineAnnotation> timeline;

    protected BaseSpan(String description, String traceId, String spanId) {
        this.description = description;
        this.traceId = traceId;
        this.spanId = spanId;
    }

    /**
     * @return 是否需要记录(发送)这个span
     */
    public abstract boolean isLog();

    public void write(DataOutput out) throws IOException {
        writeString(out, traceId);
        writeString(out, spanId);
        writeString(out, description);
        out.writeLong(start);
        out.writeLong(stop);
        // A null annotation map or timeline is written as a count of 0 with no entries, so a
        // reader always finds both counts; pairs go out in the map's own iteration order.
        Map<String, String> kv = traceInfo == null ? Collections.<String, String>emptyMap() : traceInfo;
        out.writeInt(kv.size());
        for (Map.Entry<String, String> entry : kv.entrySet()) {
            writeString(out, entry.getKey());
            writeString(out, entry.getValue());
        }
        List<TimelineAnnotation> annotations = timeline == null ? Collections.<TimelineAnnotation>emptyList() : timeline;
        out.writeInt(annotations.size());
        for (TimelineAnnotation annotation : annotations) {
            out.writeLong(annotation.time);
            writeString(out, annotation.message);
        }
    }

    /**
     * The length prefix counts UTF-8 bytes, not chars: "1.2" writes 3 and then 3 bytes, and a
     * single CJK character also writes 3 and then 3 bytes.
     */
    private static void writeString(DataOutput out, String value) throws IOException {
        byte[] bytes = Strings.nullToEmpty(value).getBytes(Charsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
