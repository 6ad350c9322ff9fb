/*
 * Millisecond span: it records its start time at construction and tags itself with the app name,
 * host address and host name. Child span ids are made by appending a per-span counter to its own
 * id, and children share the trace id, so ids form a dotted path, e.g. 1, then 1.1 and 1.2, then
 * 1.1.1. The timeline list is created on first use.
 */
package qunar.tc.qtracer.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import qunar.tc.qtracer.BaseSpan;
import qunar.tc.qtracer.Span;
import qunar.tc.qtracer.TimelineAnnotation;
import qunar.tc.qtracer.Util;

class MilliSpan extends BaseSpan implements Span {
    /**
     * Shared by child and getChildNextId, so both draw from the same sequence of child indexes.
     */
    private final AtomicInteger index = new AtomicInteger(0);

    public MilliSpan(String description, String traceId, String spanId) {
        super(description, traceId, spanId);
        this.start = currentTimeMillis();
        // Zero means not yet stopped; stop checks for it.
        this.stop = 0;

        // 对于每个span,在创建时,就需要将自己属于哪个appname,在哪台机器上先记录下。
        addKVAnnotation("qap", Util.getAppName());
        addKVAnnotation("QTRACE_LOCAL_HOSTADDRESS", Util.getLocalHostAddress());
        addKVAnnotation("QTRACE_LOCAL_HOSTNAME", Util.getLocalHostName());
    }

    private String generateNextChildSpanId() {
        return spanId + "." + index.incrementAndGet();
    }

    @Override
    public Span child(String description) {
        String nextSpanId = generateNextChildSpanId();
        return new MilliSpan(description, traceId, nextSpanId);
    }

    @Override
    public synchronized void stop() {
        // Only the first stop records a time and later calls keep it; synchronized, so concurrent
        // stops agree.
        if (stop == 0) {
            stop = System.currentTimeMillis();
        }
    }

    /**
     * Used for the start time and timeline stamps; stop reads System.currentTimeMillis directly.
     */
    protected long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public String getSpanId() {
        return spanId;
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public void addKVAnnotation(String key, String value) {
        if (traceInfo == null) {
            traceInfo = new HashMap<String, String>();
        }
        // A later put with the same key replaces the earlier value.
        traceInfo.put(key, value);
    }

    @Override
    public void addTimelineAnnotation(String msg) {
        if (timeline == null) {
            timeline = new ArrayList<TimelineAnnotation>();
        }
        timeline.add(new TimelineAnnotation(currentTimeMillis(), msg));
    }

    @Override
    public String getChildNextId() {
        // Reserves an id rather than peeking: e.g. after a child 1.1, this returns 1.2 and the
        // next child becomes 1.3.
        return generateNextChildSpanId();
    }

    @Override
    public boolean isLog() {
        return true;
    }
}
