/*
 * Sampler that answers false for every input, used through its single shared INSTANCE.
 */
package qunar.tc.qtracer.impl;

import qunar.tc.qtracer.Sampler;

class NeverSampler implements Sampler<String> {
    public static final NeverSampler INSTANCE = new NeverSampler();

    private NeverSampler() {
    }

    @Override
    public boolean next(String info) {
        return false;
    }
}
