/*
 * Immutable pair of a time value and a message, both fixed at construction.
 */
package qunar.tc.qtracer;

public class TimelineAnnotation {
    public final long time;
    public final String message;

    public TimelineAnnotation(long time, String message) {
        this.time = time;
        this.message = message;
    }
}
