package qunar.tc.common.zookeeper;

/**
 * Stand-in for Qunar's ZooKeeper client, which no registry serves: see ZKClient.
 */
public interface NodeListener {
    void nodeChanged(ZKClient zkClient, ChangedEvent event) throws Exception;
}
