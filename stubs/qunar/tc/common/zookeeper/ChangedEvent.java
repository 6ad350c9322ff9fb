package qunar.tc.common.zookeeper;

import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;

/**
 * Stand-in for Qunar's ZooKeeper client, which no registry serves: a change under a listened path,
 * with Curator's event types (CHILD_ADDED, CHILD_REMOVED, ...) and the child's full path.
 */
public class ChangedEvent {
    private final PathChildrenCacheEvent.Type type;
    private final String path;

    public ChangedEvent(PathChildrenCacheEvent.Type type, String path) {
        this.type = type;
        this.path = path;
    }

    public PathChildrenCacheEvent.Type getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
