/*
 * Both strategies receive the identical nodes and key. The second runs only as a fallback, and its
 * result is returned without any check.
 */
package qunar.tc.qtracer.loadbalance.support;

import java.util.List;

import qunar.tc.qtracer.loadbalance.LoadBalance;
import qunar.tc.qtracer.loadbalance.Node;

/**
 * 先用first选择, checkPostPartSelect不接受它的结果时再用second选择
 */
public abstract class ComposeLoadBalance<T extends Node> implements LoadBalance<T> {
    private final LoadBalance<T> first;
    private final LoadBalance<T> second;

    public ComposeLoadBalance(LoadBalance<T> first, LoadBalance<T> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public T select(List<? super T> nodes, Object key) {
        T target = first.select(nodes, key);
        if (checkPostPartSelect(first, target)) {
            return target;
        }
        return second.select(nodes, key);
    }

    /**
     * Receives the first strategy and its pick, which may be null, e.g. when the shown strategies
     * get an empty list; returning false runs the second strategy.
     */
    protected abstract boolean checkPostPartSelect(LoadBalance<T> loadBalance, T target);
}
