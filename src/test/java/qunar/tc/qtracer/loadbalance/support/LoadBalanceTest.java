/*
 * Exercises the three load balancers on nodes told apart by id and compared by identity.
 * Consistent hashing keeps a key on one node and moves only some keys to a joining node, the
 * compose balancer falls back to its second choice when its check refuses the first, and round
 * robin cycles through the list.
 */
package qunar.tc.qtracer.loadbalance.support;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import qunar.tc.qtracer.loadbalance.LoadBalance;
import qunar.tc.qtracer.loadbalance.Node;

public class LoadBalanceTest {
    /**
     * Each call makes a distinct Node, so assertSame checks that a balancer returned the very
     * instance from the list.
     */
    private static Node node(final String id) {
        return new Node() {
            @Override
            public String id() {
                return id;
            }
        };
    }

    private final List<Node> three = Arrays.asList(node("127.0.0.1:1"), node("127.0.0.1:2"), node("127.0.0.1:3"));

    @Test
    public void consistentHashMovesOnlyKeysOfAJoiningNode() {
        // An empty list yields null, and selecting the same key twice yields the same node.
        ConsistentHashLoadBalance<Node> hash = new ConsistentHashLoadBalance<Node>();
        assertNull(hash.select(Collections.<Node>emptyList(), "trace"));
        List<Node> before = new ArrayList<Node>();
        for (int i = 0; i < 300; i++) {
            before.add(hash.select(three, "trace " + i));
            assertSame(before.get(i), hash.select(three, "trace " + i));
        }
        List<Node> four = new ArrayList<Node>(three);
        four.add(node("127.0.0.1:4"));
        int moved = 0;
        // After a fourth node joins, a key either stays where it was or moves to the new node,
        // never to another old node; at least one key, but not all 300, must move.
        for (int i = 0; i < 300; i++) {
            Node now = hash.select(four, "trace " + i);
            if (now != before.get(i)) {
                assertSame(four.get(3), now);
                moved++;
            }
        }
        assertNotEquals(0, moved);
        assertNotEquals(300, moved);
    }

    @Test
    public void composeTakesTheSecondChoiceWhenTheFirstIsRefused() {
        final boolean[] accept = {true};
        // The overridden check decides whether the hash choice is kept. While it accepts, the
        // result equals a fresh consistent-hash balancer's pick, so the choice does not depend on
        // the instance; once it refuses, the round-robin choice is used, giving the nodes in list
        // order.
        LoadBalance<Node> compose = new ComposeLoadBalance<Node>(new ConsistentHashLoadBalance<Node>(),
                new RoundRobinLoadBalance<Node>()) {
            @Override
            protected boolean checkPostPartSelect(LoadBalance<Node> loadBalance, Node target) {
                return accept[0];
            }
        };
        assertSame(new ConsistentHashLoadBalance<Node>().select(three, "trace"), compose.select(three, "trace"));
        accept[0] = false;
        for (int i = 0; i < 3; i++) {
            assertSame(three.get(i), compose.select(three, "trace"));
        }
    }

    @Test
    public void roundRobinTakesEachNodeInTurn() {
        // Round robin starts at the first node: call i returns node i % 3, so the fifth call (i =
        // 4) returns the second node.
        RoundRobinLoadBalance<Node> roundRobin = new RoundRobinLoadBalance<Node>();
        assertNull(roundRobin.select(Collections.<Node>emptyList(), null));
        for (int i = 0; i < 6; i++) {
            assertSame(three.get(i % 3), roundRobin.select(three, null));
        }
    }
}
