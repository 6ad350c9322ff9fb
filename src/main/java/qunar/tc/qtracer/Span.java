/*
 * One timed trace interval with ids, annotations and child creation. MilliSpan implements it with
 * dotted child ids.
 */
package qunar.tc.qtracer;

public interface Span {

    void stop();

    Span child(String description);

    void addKVAnnotation(String key, String value);

    void addTimelineAnnotation(String message);

    String getChildNextId();

    String getTraceId();

    String getSpanId();
}
