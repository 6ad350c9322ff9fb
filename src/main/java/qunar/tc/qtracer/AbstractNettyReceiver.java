/*
 * Forwards items to a set of Netty clients whose servers are the children of a ZooKeeper node. The
 * constructor reads the ZooKeeper address from QTrace server.properties, fetches the starting
 * child list and registers itself for child changes. Clients are built lazily from that list on
 * the first receive, close or node event. nodeChanged then adds or removes clients by publishing a
 * fresh copy of the volatile client list, and subclasses choose the target client for each item.
 */
package qunar.tc.qtracer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.curator.utils.ZKPaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.tc.common.zookeeper.ChangedEvent;
import qunar.tc.common.zookeeper.NodeListener;
import qunar.tc.common.zookeeper.ZKClient;
import qunar.tc.common.zookeeper.ZKClientCache;
import qunar.tc.qconfig.client.Feature;
import qunar.tc.qconfig.client.MapConfig;
import qunar.tc.qtracer.netty.NettyClient;

public abstract class AbstractNettyReceiver<T> implements NodeListener, Receiver<T> {

    private static Logger log = LoggerFactory.getLogger(AbstractNettyReceiver.class);

    /**
     * Keyed by the string passed to createNettyClient; its putIfAbsent is what keeps a repeated
     * add event from publishing two clients for one path.
     */
    private final ConcurrentMap<String, NettyClient<T>> clientMap = Maps.newConcurrentMap();

    /**
     * Always replaced as a whole and never mutated after publication, so a thread iterating it
     * sees a stable snapshot; null until checkClients first runs.
     */
    protected volatile List<NettyClient<T>> clients;

    /**
     * Starting server entries from resolve, consumed once by create and then set to null.
     */
    private List<String> servers;

    public AbstractNettyReceiver() {
        Map<String, String> serverPropMap = MapConfig.get("QTrace", "server.properties", Feature.DEFAULT).asMap();
        servers = resolve(serverPropMap.get("server.zkaddress"));
    }

    private List<String> resolve(String zkAddress) {
        ZKClient client = ZKClientCache.get(zkAddress);

        try {
            // Registers this object for child changes of the subclass's zkNode() and uses the
            // returned children as the starting server list.
            return client.listenChildrenPath(zkNode(), this, true);
        } catch (Exception e) {
            // Any ZooKeeper failure here yields an empty start list, so create builds no clients.
            return ImmutableList.of();
        }
    }


    @Override
    public final void close() {
        // Forces initialisation so that closing a receiver that never received anything still
        // iterates a non-null list.
        checkClients();
        for (NettyClient<T> client : clients) {
            client.close();
        }
    }

    @Override
    public void nodeChanged(ZKClient zkClient, ChangedEvent event) throws Exception {
        // Initialisation must come first so that the copies below start from the initial clients
        // rather than a null list.
        checkClients();
        switch (event.getType()) {
            case CHILD_ADDED: {
                // A path that already has a client is ignored, which makes repeated add events
                // harmless.
                NettyClient<T> client = clientMap.get(event.getPath());
                if (client != null) {
                    return;
                }

                List<NettyClient<T>> clients = new ArrayList<NettyClient<T>>();
                for (NettyClient<T> old : this.clients) {
                    clients.add(old);
                }
                NettyClient<T> add = createNettyClient(event.getPath());
                // Only the thread that wins putIfAbsent publishes its copy; for example, two
                // racing adds for one path leave exactly one client for it in clients.
                if (clientMap.putIfAbsent(event.getPath(), add) == null) {
                    clients.add(add);
                    this.clients = clients;
                }
                break;
            }
            case CHILD_REMOVED: {
                NettyClient<T> client = clientMap.get(event.getPath());
                if (client == null) {
                    return;
                }
                // Publishes a copy without the removed client before closing it, so later
                // selections no longer see a client that is being shut down.
                List<NettyClient<T>> clients = new ArrayList<NettyClient<T>>();
                for (NettyClient<T> old : this.clients) {
                    if (client == old) {
                        continue;
                    }
                    clients.add(old);
                }
                this.clients = clients;
                client.close();
                clientMap.remove(event.getPath());
            }

        }
    }

    @Override
    public void receive(T t) {
        checkClients();
        if (!Filter.getInstance().hasPermit()) {
            return;
        }
        // Routing is left to the subclass; a null result means no usable connection, and the item
        // is dropped with an info log.
        NettyClient<T> client = selectAvailable(t);
        if (client == null) {
            log.info("{} discarded! No available client!", t);
            return;
        }
        client.write(t);
    }

    /**
     * Double-checked locking; the volatile field makes the list built under the lock visible to
     * other threads.
     */
    private void checkClients() {
        if (clients == null) {
            synchronized (this) {
                if (clients == null) {
                    clients = create();
                }
            }
        }
    }

    private List<NettyClient<T>> create() {
        List<NettyClient<T>> result = Lists.newArrayListWithExpectedSize(servers.size());
        // A server whose client cannot be built is logged and skipped, so one bad entry does not
        // stop the rest.
        for (String server : servers) {
            try {
                NettyClient<T> client = createNettyClient(server);
                result.add(client);
                clientMap.put(server, client);
            } catch (Throwable e) {
                log.error(this.getClass().getSimpleName() + " connect server error, server is {}", server, e);
            }
        }
        // Dropped after use because checkClients lets create run at most once.
        servers = null;
        return result;
    }

    private NettyClient<T> createNettyClient(String server) {
        // Clients receive only the last path segment, e.g. "/servers/nodeA" becomes "nodeA".
        return getNewNettyClient(ZKPaths.getNodeFromPath(server));
    }

    protected abstract NettyClient<T> getNewNettyClient(final String host);

    protected abstract NettyClient<T> selectAvailable(T t);

    protected abstract String zkNode();
}
