/*
 * Sampler that accepts every message. DefaultSamplerResolver picks it when sampleRate is exactly
 * 1.
 */
package qunar.tc.qtracer.impl;

import qunar.tc.qtracer.Sampler;

public final class AlwaysSampler implements Sampler<String> {
    public static final AlwaysSampler INSTANCE = new AlwaysSampler();

    private AlwaysSampler() {
    }

    @Override
    public boolean next(String desc) {
        return true;
    }
}
