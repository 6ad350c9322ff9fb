/*
 * Shared client logic that decides, for each new interval, whether to open a root scope, a
 * recorded child scope or a mock scope. It keeps the current span in a per-thread
 * DefaultTraceStatus and sends finished spans to the receiver from ReceiverFactory. With no
 * current span, a root scope is made and sampled by getSample. With a current span,
 * TraceId.isSample on the inbound trace id, or else on the current span's, picks the scope type.
 * The override flag comes from qtrace.properties through a config listener and only affects root
 * sampling of inbound ids.
 */
package qunar.tc.qtracer.impl;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Map;

import qunar.tc.qconfig.client.Configuration;
import qunar.tc.qconfig.client.MapConfig;
import qunar.tc.qtracer.BaseSpan;
import qunar.tc.qtracer.QTraceClient;
import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.QTraceStatus;
import qunar.tc.qtracer.Receiver;
import qunar.tc.qtracer.Span;
import qunar.tc.qtracer.TraceInfo;

abstract class AbstractQTraceClient implements QTraceClient {
    protected final QTraceStatus traceStatus;
    protected final Receiver<BaseSpan> spanReceiver;

    /**
     * Written by the config listener and read in getSample; volatile, so readers see updates
     * without locking.
     */
    private volatile boolean isOverride = false;

    AbstractQTraceClient() {
        traceStatus = new DefaultTraceStatus();
        spanReceiver = ReceiverFactory.getSpanReceiver();
        MapConfig mapConfig = MapConfig.get("qtrace.properties");
        mapConfig.addListener(new Configuration.ConfigListener<Map<String, String>>() {
            @Override
            public void onLoad(Map<String, String> configMap) {
                String value = configMap.get("override");
                // A missing or empty value leaves the flag as it was.
                if (value == null || value.length() == 0) {
                    return;
                }
                // Any trimmed value other than exactly false turns override on; the comparison is
                // case-sensitive, so true and FALSE both enable it.
                isOverride = !Objects.equal(value.trim(), "false");
            }
        });
    }

    @Override
    public QTraceScope startTrace(String desc) {
        // With no caller ids, a root scope is sampled by the local sampler.
        return startTrace(desc, null, null);
    }

    @Override
    public QTraceScope startTrace(Span root) {
        Preconditions.checkNotNull(root);
        // An existing span used as root is always sampled as SHOULD, whatever its trace id.
        return new RootTScope(root, traceStatus, spanReceiver, Sample.SHOULD);
    }

    /**
     * @param desc    区间描述信息
     * @param traceId 调用方生成的traceId
     * @param spanId  调用方的spanId
     */
    protected QTraceScope startTrace(String desc, String traceId, String spanId) {
        // Whether the thread already has a current span decides between a root scope and a child
        // scope.
        Span currentSpan = traceStatus.getCurrentSpan();
        if (currentSpan == null) {
            Sample sample = getSample(desc, traceId);
            return new RootTScope(desc, traceStatus, spanReceiver, sample, traceId, spanId);
        }
        // An inbound traceId takes precedence over the current span's id; a null or empty one
        // falls back to the span's id.
        String currentTraceId = Strings.isNullOrEmpty(traceId) ? currentSpan.getTraceId() : traceId; //当前采样决策的关键字符串
        return TraceId.isSample(currentTraceId) ?
                new DefaultTScope(desc, traceStatus, spanReceiver) :
                new MockTScope(desc, traceStatus, spanReceiver);
    }

    private Sample getSample(String desc, String traceId) {
        // For a trace started locally, the configured sampler decides, e.g. sampleRate 10 gives
        // SHOULD to one call in ten.
        if (Strings.isNullOrEmpty(traceId)) {
            return DefaultSamplerResolver.INSTANCE.resolve().next(desc) ? Sample.SHOULD : Sample.NO;
        }
        // 对于不需要trace的traceId,一定不需要trace
        if (TraceId.noNewTraceId(traceId)) return Sample.NO;
        // 对于必须要trace的traceId,一定需要trace
        if (TraceId.mustTrace(traceId)) return Sample.MUST;
        // override开关打开时,不沿用传入traceId的采样结果,而是重新采样
        if (isOverride) {
            return DefaultSamplerResolver.INSTANCE.resolve().next(desc) ? Sample.SHOULD : Sample.NO;
        }
        // Otherwise the decision comes from TraceId.sample on the inbound id.
        return TraceId.sample(traceId);
    }

    protected boolean noTrace(String traceId) {
        // Only an exact match with this marker means no trace; null does not match.
        return Objects.equal(traceId, "DO_NOT_HAVA_TRACEID");
    }

    @Override
    public QTraceScope startTrace(String desc, TraceInfo traceInfo) {
        // traceInfo must be non-null, but its ids may be null or empty, which leads to local
        // sampling.
        Preconditions.checkNotNull(traceInfo);
        return startTrace(desc, traceInfo.traceId, traceInfo.spanId);
    }

    @Override
    public String getCurrentTraceId() {
        // Called when Runnables and Callables are wrapped; null here makes the wrapper run
        // untraced.
        return traceStatus.getCurrentSpan() == null ? null : traceStatus.getCurrentSpan().getTraceId();
    }

    @Override
    public String getNextChildSpanId() {
        // This is not a pure read: with MilliSpan, each call consumes the next child index.
        return traceStatus.getCurrentSpan() == null ? null : traceStatus.getCurrentSpan().getChildNextId();
    }

    @Override
    public void addAnnotationToCurrentSpan(String key, String value) {
        Span current = traceStatus.getCurrentSpan();
        if (current != null) {
            current.addKVAnnotation(key, value);
        }
    }

    @Override
    public void addTimelineAnnotationToCurrentSpan(String message) {
        Span current = traceStatus.getCurrentSpan();
        if (current != null) {
            current.addTimelineAnnotation(message);
        }
    }

    @Override
    public String getCurrentSpanId() {
        return traceStatus.getCurrentSpan() == null ? null : traceStatus.getCurrentSpan().getSpanId();
    }
}
