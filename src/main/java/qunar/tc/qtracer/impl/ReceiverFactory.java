/*
 * Creates, once per process, the Receiver that collects finished BaseSpans. The choice and its
 * tuning come from QConfig files in the QTrace group, read without auto-reload.
 * receiver.properties picks the receiver for each application name, and receiver-netty.properties
 * supplies queue, batch and Netty timing settings. The result is either an RPC receiver, which
 * sends batches through Netty clients chosen by a combined consistent-hash and round-robin load
 * balance, or a local-file receiver.
 */
package qunar.tc.qtracer.impl;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.AppConfig;
import qunar.ServiceFinder;
import qunar.management.ServerManagement;
import qunar.tc.qconfig.client.Feature;
import qunar.tc.qconfig.client.MapConfig;
import qunar.tc.qtracer.BaseSpan;
import qunar.tc.qtracer.Conf;
import qunar.tc.qtracer.Receiver;
import qunar.tc.qtracer.Util;
import qunar.tc.qtracer.codec.support.BaseSpanSerializer;
import qunar.tc.qtracer.loadbalance.LoadBalance;
import qunar.tc.qtracer.loadbalance.support.ComposeLoadBalance;
import qunar.tc.qtracer.loadbalance.support.ConsistentHashLoadBalance;
import qunar.tc.qtracer.loadbalance.support.RoundRobinLoadBalance;
import qunar.tc.qtracer.netty.NettyClient;
import qunar.tc.qtracer.spanreceiver.LocalFileSpanReceiver;
import qunar.tc.qtracer.spanreceiver.RpcSpanReceiver;
import qunar.tc.qtracer.spanreceiver.RpcSpanReceiver.BaseSpanNettyClient;

class ReceiverFactory {
    private static final Logger logger = LoggerFactory.getLogger(ReceiverFactory.class);

    /**
     * Guava memoize caches only a successful result; if BaseSpanSupplier throws, the exception
     * reaches the caller and a later getSpanReceiver() call tries again.
     */
    private static final Supplier<Receiver<BaseSpan>> SPAN_SUPPLIER = Suppliers.memoize(new BaseSpanSupplier());

    private ReceiverFactory() {
    }

    public static Receiver<BaseSpan> getSpanReceiver() {
        return SPAN_SUPPLIER.get();
    }

    static class BaseSpanSupplier implements Supplier<Receiver<BaseSpan>> {

        @Override
        public Receiver<BaseSpan> get() {
            try {
                // If loading fails, loadConfig returns an empty map, so both lookups below fall
                // back and the RPC receiver is chosen.
                Map<String, String> receivers = loadConfig("receiver.properties");

                Conf conf = Conf.fromMap(receivers);
                String defaultReceiver = conf.getString("default", RpcSpanReceiver.NAME);

                ServerManagement service = ServiceFinder.getService(ServerManagement.class);
                AppConfig appConfig = service.getAppConfig();
                // A key equal to the application name overrides "default". For example, with
                // default=X and an entry for this app set to LocalFileSpanReceiver.NAME, the
                // local-file receiver is used. Any other value, even an unknown one, yields the
                // RPC receiver.
                String receiver = conf.getString(appConfig.getName(), defaultReceiver);
                if (LocalFileSpanReceiver.NAME.equals(receiver)) {
                    return createLocalFileSpanReceiver();
                }

                // 默认rpc, 配置里可以任意
                return createRpcSpanReceiver();
            } catch (Throwable e) {
                logger.error("init span receiver failed", e);
                // Wraps every failure, including Errors, so the memoized supplier does not cache a
                // receiver and the caller sees the cause.
                throw new RuntimeException(e);
            }
        }

        private Receiver<BaseSpan> createRpcSpanReceiver() {
            logger.info("use rpc span receiver");

            final Map<String, String> nettyProperties = loadConfig("receiver-netty.properties");

            // The queue capacity is fixed when it is created; without a queueSize entry, the
            // fallback passed to Util.getInt is 1000, and the batch size falls back to 100.
            BlockingQueue<BaseSpan> blockingQueue = new ArrayBlockingQueue<>(Util.getInt(nettyProperties.get("queueSize"), 1000));
            int batchSize = Util.getInt(nettyProperties.get("batchSize"), 100);

            int connectionTimeoutMS = Util.getInt(nettyProperties.get("connectionTimeoutMS"), 1000);
            // The idle timeouts are in milliseconds: 60 000 for reads and 30 000 for writes and
            // for all traffic, unless they are configured.
            int readerIdleMS = Util.getInt(nettyProperties.get("readerIdleMS"), 60 * 1000);
            int writerIdleMS = Util.getInt(nettyProperties.get("writerIdleMS"), 30 * 1000);
            int allIdleMS = Util.getInt(nettyProperties.get("allIdleMS"), 30 * 1000);
            int closeDelayMS = Util.getInt(nettyProperties.get("closeDelayMS"), 1000);

            NettyClient.Config<BaseSpan> config = new NettyClient.Config<>(null, new BaseSpanSerializer(), connectionTimeoutMS, readerIdleMS, writerIdleMS, allIdleMS, closeDelayMS);
            LoadBalance<BaseSpanNettyClient> consistentHash = new ConsistentHashLoadBalance();
            LoadBalance<BaseSpanNettyClient> roundRobin = new RoundRobinLoadBalance();
            // Consistent hashing is composed with round robin. checkPostPartSelect accepts a
            // selected client only when it is non-null and isActive(), so a disconnected client is
            // rejected.
            ComposeLoadBalance<BaseSpanNettyClient> composeLoadBalance = new ComposeLoadBalance<BaseSpanNettyClient>(consistentHash, roundRobin) {
                @Override
                protected boolean checkPostPartSelect(LoadBalance<BaseSpanNettyClient> loadBalance, BaseSpanNettyClient target) {
                    if (target != null && target.isActive()) {
                        return true;
                    }

                    return false;
                }
            };
            return new RpcSpanReceiver(composeLoadBalance, blockingQueue, batchSize, config);
        }

        private Receiver<BaseSpan> createLocalFileSpanReceiver() {
            logger.info("use local file span receiver");

            // The local-file receiver reads only queueSize, taken from the same Netty properties
            // file, with the same fallback of 1000.
            final Map<String, String> nettyProperties = loadConfig("receiver-netty.properties");

            int queueSize = Util.getInt(nettyProperties.get("queueSize"), 1000);
            return new LocalFileSpanReceiver(queueSize);
        }
    }

    /**
     * Never throws: any failure is logged with the file name and turns into an immutable empty
     * map, so callers get their default values.
     */
    private static Map<String, String> loadConfig(String file) {
        try {
            return MapConfig.get("QTrace", file, Feature.create().autoReload(false).build()).asMap();
        } catch (Throwable e) {
            logger.error("load config failed: {}", file, e);
        }

        return Collections.emptyMap();
    }
}
