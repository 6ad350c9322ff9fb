/*
 * Cycles through the list using an atomic counter shared by all callers, ignoring the key; an
 * empty list yields null.
 */
package qunar.tc.qtracer.loadbalance.support;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import qunar.tc.qtracer.loadbalance.LoadBalance;
import qunar.tc.qtracer.loadbalance.Node;

public class RoundRobinLoadBalance<T extends Node> implements LoadBalance<T> {
    private final AtomicInteger index = new AtomicInteger(0);

    @Override
    @SuppressWarnings("unchecked")
    public T select(List<? super T> nodes, Object key) {
        if (nodes.isEmpty()) {
            return null;
        }
        // Masking the sign bit keeps the index non-negative after the counter overflows; e.g.
        // Integer.MIN_VALUE masks to 0, so the cycle restarts at index 0.
        return (T) nodes.get((index.getAndIncrement() & Integer.MAX_VALUE) % nodes.size());
    }
}
