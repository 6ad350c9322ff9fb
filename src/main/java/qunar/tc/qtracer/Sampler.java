/*
 * next returns true when the given message should be traced.
 */
package qunar.tc.qtracer;

public interface Sampler<T> {
    public boolean next(T msg);
}
