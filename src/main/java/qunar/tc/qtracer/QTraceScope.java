/*
 * Handle for one timed trace interval. Closing it ends the interval, and detach hands its span to
 * the caller.
 */
package qunar.tc.qtracer;

import java.io.Closeable;

public interface QTraceScope extends Closeable {

    void addAnnotation(String key, String value);

    void addTimeAnnotation(String msg);

    void close();

    Span detach();
}
