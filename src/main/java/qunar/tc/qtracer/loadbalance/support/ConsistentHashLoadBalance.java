/*
 * Places 128 murmur3 points per node on a sorted ring and maps a key to the first point at or
 * after its hash, wrapping to the lowest point. The ring is cached and rebuilt only when a
 * different list instance arrives. Membership changes therefore need a new list object, because
 * edits made in place to the same list are not seen.
 */
package qunar.tc.qtracer.loadbalance.support;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import qunar.tc.qtracer.Span;
import qunar.tc.qtracer.loadbalance.LoadBalance;
import qunar.tc.qtracer.loadbalance.Node;

/**
 * 节点id组成的哈希环; 对span按traceId选择, 节点不变时同一个trace总是选中同一个节点
 */
public class ConsistentHashLoadBalance<T extends Node> implements LoadBalance<T> {
    private static final int VIRTUAL_NODES = 128;

    /**
     * Starts empty. If two threads rebuild at once, one of the two equivalent rings simply wins.
     */
    private volatile Ring<T> ring = new Ring<T>(Collections.emptyList());

    @Override
    public T select(List<? super T> nodes, Object key) {
        Ring<T> current = ring;
        // Identity comparison rather than equals, so a fresh list with equal contents still
        // triggers a rebuild.
        if (current.nodes != nodes) {
            current = new Ring<T>(nodes);
            ring = current;
        }
        // Spans hash by traceId; any other key hashes by its string form, so a null key hashes as
        // "null".
        return current.select(key instanceof Span ? ((Span) key).getTraceId() : String.valueOf(key));
    }

    private static int hash(String value) {
        return Hashing.murmur3_32_fixed().hashString(value, StandardCharsets.UTF_8).asInt();
    }

    private static class Ring<T extends Node> {
        private final List<?> nodes;
        private final TreeMap<Integer, T> points = new TreeMap<Integer, T>();

        @SuppressWarnings("unchecked")
        Ring(List<?> nodes) {
            this.nodes = nodes;
            for (Object node : nodes) {
                for (int i = 0; i < VIRTUAL_NODES; i++) {
                    // Points "id#0" through "id#127" spread each node around the ring; on a hash
                    // collision the later node overwrites the earlier point.
                    points.put(hash(((T) node).id() + "#" + i), (T) node);
                }
            }
        }

        T select(String key) {
            if (points.isEmpty()) {
                return null;
            }
            Map.Entry<Integer, T> entry = points.ceilingEntry(hash(key));
            // When no point lies at or above the key's hash, the key wraps around to the ring's
            // first point.
            return entry == null ? points.firstEntry().getValue() : entry.getValue();
        }
    }
}
