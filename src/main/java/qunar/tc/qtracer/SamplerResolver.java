/*
 * Supplies the sampler in force now. DefaultSamplerResolver swaps it when config changes.
 */
package qunar.tc.qtracer;

public interface SamplerResolver {
    public Sampler resolve();
}
