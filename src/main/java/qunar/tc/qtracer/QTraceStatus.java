/*
 * Holds the current span. DefaultTraceStatus keeps it separately for each thread.
 */
package qunar.tc.qtracer;

public interface QTraceStatus {
    void setCurrentSpan(Span span);

    void remove();

    Span getCurrentSpan();
}
