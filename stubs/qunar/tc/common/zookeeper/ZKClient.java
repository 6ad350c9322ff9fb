package qunar.tc.common.zookeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Stand-in for Qunar's ZooKeeper client, which no registry serves. It hands on to Curator: a children cache
 * of the listened path tells the listener of each later change.
 */
public class ZKClient {
    private final String address;
    private final CuratorFramework curator;

    ZKClient(String address) {
        this.address = address;
        curator = CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3));
        curator.start();
    }

    /**
     * @return the full paths of the children there are now; the listener hears of the changes that follow
     */
    public List<String> listenChildrenPath(String path, final NodeListener listener, boolean cacheData) throws Exception {
        // connected first: a cache that sees the connection come up tells its children again as new ones
        if (!curator.blockUntilConnected(15, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no connection to ZooKeeper at " + address);
        }
        PathChildrenCache cache = new PathChildrenCache(curator, path, cacheData);
        cache.getListenable().addListener(new PathChildrenCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
                ChildData data = event.getData();
                listener.nodeChanged(ZKClient.this, new ChangedEvent(event.getType(), data == null ? null : data.getPath()));
            }
        });
        cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        List<String> children = new ArrayList<String>();
        for (ChildData child : cache.getCurrentData()) {
            children.add(child.getPath());
        }
        return children;
    }
}
