package qunar.tc.qtracer.loadbalance;

import java.util.List;

/**
 * Nodes may come as a list of any supertype of T, such as List<Node>.
 */
public interface LoadBalance<T extends Node> {
    /**
     * @param nodes 可选的节点, 其中的元素都是T
     * @param key   选择的依据
     * @return 选中的节点, 没有节点时为null
     */
    T select(List<? super T> nodes, Object key);
}
