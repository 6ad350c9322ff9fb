package qunar.tc.qtracer;

/**
 * Entry point for tracing; every method works on the span current on the calling thread.
 */
public interface QTraceClient {
    /**
     * Nests under the current span if this thread has one; otherwise starts a new root trace.
     */
    QTraceScope startTrace(String description);

    /**
     * 以已有的span作为根开始一个区间
     *
     * @param root 开始一个trace
     * @return 用于区间计时
     */
    QTraceScope startTrace(Span root);

    /**
     * start span for rpc
     *
     * @param description 区间描述信息
     * @param traceInfo   span信息，包含调用方的traceId和spanId
     * @return 用于区间计时
     */
    QTraceScope startTrace(String description, TraceInfo traceInfo);

    /**
     * 获取当前的traceId，如果存在的话。
     *
     * @return traceId
     */
    String getCurrentTraceId();

    /**
     * 获取下一个子span的id。
     *
     * @return 下一个子span的id。
     */
    String getNextChildSpanId();

    /**
     * 为当前的span添加key-value类型的注解
     */
    void addAnnotationToCurrentSpan(String key, String value);

    /**
     * 为当前的span添加时间注解
     */
    void addTimelineAnnotationToCurrentSpan(String message);

    /**
     * 获取当前的spanId
     *
     * @return 当前的spanId
     */
    String getCurrentSpanId();
}
