/*
 * Sampler for strings whose next always returns false, whatever the input.
 */
package qunar.tc.qtracer.impl;

import qunar.tc.qtracer.Sampler;

public class PrefixMatcherSampler implements Sampler<String> {
    @Override
    public boolean next(String s) {
        return false;
    }
}
