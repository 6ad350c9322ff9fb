/*
 * Sends logged spans over Netty to servers registered under /qtracer/server/group/default, picking
 * a server for each span through the injected LoadBalance. Every client built for a server shares
 * the same span queue and batch size and uses a config built from the base config with its own
 * server set.
 */
package qunar.tc.qtracer.spanreceiver;

import java.util.concurrent.BlockingQueue;

import qunar.tc.qtracer.BaseSpan;
import qunar.tc.qtracer.loadbalance.LoadBalance;
import qunar.tc.qtracer.loadbalance.Node;
import qunar.tc.qtracer.netty.NettyClient;

/**
 * use LoadBalance
 */
public class RpcSpanReceiver extends AbstractNettyReceiver<BaseSpan> {

    public static final String NAME = "rpc";

    private final LoadBalance<BaseSpanNettyClient> loadBalance;
    private final BlockingQueue<BaseSpan> baseSpanQueue;
    private final int batchSize;
    private final NettyClient.Config<BaseSpan> config;

    public RpcSpanReceiver(LoadBalance<BaseSpanNettyClient> loadBalance,
                           BlockingQueue<BaseSpan> baseSpanQueue,
                           int batchSize,
                           NettyClient.Config<BaseSpan> config) {
        this.loadBalance = loadBalance;
        this.baseSpanQueue = baseSpanQueue;
        this.batchSize = batchSize;
        this.config = config;
    }

    @Override
    protected NettyClient<BaseSpan> getNewNettyClient(String server) {
        return new BaseSpanNettyClient(baseSpanQueue, batchSize,
                new NettyClient.ConfigBuilder<BaseSpan>(config).setServer(server).build());
    }

    @Override
    protected NettyClient<BaseSpan> selectAvailable(BaseSpan baseSpan) {
        // Asks the load balancer at most once per current client and returns the first active
        // pick; with an empty list the loop never runs, and the null return makes the base class
        // drop the span.
        for (int i = 0; i < clients.size(); ++i) {
            BaseSpanNettyClient client = loadBalance.select(clients, baseSpan);
            if (client != null && client.isActive()) {
                return client;
            }
        }
        return null;
    }

    @Override
    protected String zkNode() {
        return "/qtracer/server/group/default";
    }

    @Override
    public void receive(BaseSpan baseSpan) {
        // Spans not marked for logging are dropped before the base class creates clients or checks
        // the filter.
        if (baseSpan.isLog()) {
            super.receive(baseSpan);
        }
    }

    public static class BaseSpanNettyClient extends NettyClient<BaseSpan> implements Node {

        public BaseSpanNettyClient(BlockingQueue<BaseSpan> queue, int batchSize, Config<BaseSpan> config) {
            super(queue, batchSize, config);
        }

        @Override
        public String id() {
            return config.getServer();
        }
    }
}
