package qunar.tc.common.zookeeper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Qunar's ZooKeeper client, which no registry serves: one client per address.
 */
public class ZKClientCache {
    private static final Map<String, ZKClient> CLIENTS = new HashMap<String, ZKClient>();

    public static synchronized ZKClient get(String address) {
        ZKClient client = CLIENTS.get(address);
        if (client == null) {
            client = new ZKClient(address);
            CLIENTS.put(address, client);
        }
        return client;
    }

    private ZKClientCache() {
    }
}
