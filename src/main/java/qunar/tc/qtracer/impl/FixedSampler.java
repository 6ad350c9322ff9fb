/*
 * Accepts one message in every rate calls, using a shared counter. For example, with rate 3, calls
 * one and two return false, and call three returns true and resets the count to zero.
 */
package qunar.tc.qtracer.impl;

import java.util.concurrent.atomic.AtomicInteger;

import qunar.tc.qtracer.Sampler;

class FixedSampler implements Sampler<String> {
    private final AtomicInteger counter = new AtomicInteger();
    private final int rate;

    public FixedSampler(int rate) {
        this.rate = rate;
    }

    @Override
    public boolean next(String msg) {
        int count = counter.incrementAndGet();
        // The lock rechecks the count, so among threads that reach rate only the first to enter
        // resets it and returns true. Later entrants find the count below rate and return false.
        if (count >= rate) {
            synchronized (counter) {
                if (counter.get() < rate) {
                    return false;
                } else {
                    counter.set(0);
                    return true;
                }
            }
        }
        return false;
    }
}
