/*
 * Feeds logger events to servers through Netty clients: the base class gets a fixed node path,
 * asks for one client per server, and asks for a client for each event. Every client built here
 * shares one event queue and batch size, and its server string serves as its load-balancing id.
 */
package qunar.tc.qtracer.logreceiver;

import java.util.concurrent.BlockingQueue;

import qunar.tc.qtracer.AbstractNettyReceiver;
import qunar.tc.qtracer.LoggerEvent;
import qunar.tc.qtracer.loadbalance.LoadBalance;
import qunar.tc.qtracer.loadbalance.Node;
import qunar.tc.qtracer.netty.NettyClient;

public class LoggerEventReceiver extends AbstractNettyReceiver<LoggerEvent> {

    private final LoadBalance<LoggerEventNettyClient> loadBalance;
    private final BlockingQueue<LoggerEvent> loggerEventQueue;
    private final int batchSize;
    private final NettyClient.Config<LoggerEvent> config;

    public LoggerEventReceiver(LoadBalance<LoggerEventNettyClient> loadBalance,
                               BlockingQueue<LoggerEvent> loggerEventQueue,
                               int batchSize,
                               NettyClient.Config<LoggerEvent> config) {
        this.loadBalance = loadBalance;
        this.loggerEventQueue = loggerEventQueue;
        this.batchSize = batchSize;
        this.config = config;
    }


    @Override
    protected NettyClient<LoggerEvent> getNewNettyClient(String server) {
        // The builder starts from the shared config and overrides only the server, so clients
        // differ just in their target.
        return new LoggerEventNettyClient(
                loggerEventQueue, batchSize, new NettyClient.ConfigBuilder(config).setServer(server).build());
    }

    @Override
    protected String zkNode() {
        return "/qtracer/log/group/default";
    }

    @Override
    protected NettyClient<LoggerEvent> selectAvailable(LoggerEvent event) {
        // A null or inactive pick yields null, and no other client is tried.
        LoggerEventNettyClient client = (LoggerEventNettyClient) loadBalance.select(clients, event);
        if (client != null && client.isActive()) {
            return client;
        }
        return null;
    }

    public static class LoggerEventNettyClient extends NettyClient<LoggerEvent> implements Node {

        public LoggerEventNettyClient(BlockingQueue<LoggerEvent> queue, int batchSize, Config<LoggerEvent> config) {
            super(queue, batchSize, config);
        }

        @Override
        public String id() {
            // The server from this client's config is the id the load balancer sees.
            return this.config.getServer();
        }
    }
}
