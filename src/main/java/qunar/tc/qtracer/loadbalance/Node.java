/*
 * Minimal contract for a balanced target: a string id, which consistent hashing uses to place the
 * node on its ring.
 */
package qunar.tc.qtracer.loadbalance;

public interface Node {
    String id();
}
