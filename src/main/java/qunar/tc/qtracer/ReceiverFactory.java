/*
 * Builds and caches one span receiver and one log-event receiver per JVM, each fed from its own
 * bounded queue and configured from QTrace receiver-netty.properties. Both supplier constructors
 * run when this class initialises and read queue size, batch size and Netty timeouts into static
 * fields. Suppliers.memoize then delays get(), and so the building of each receiver, until the
 * first getSpanReceiver or getLogReceiver call. Later calls return that same instance.
 */
package qunar.tc.qtracer;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import qunar.tc.qconfig.client.Feature;
import qunar.tc.qconfig.client.MapConfig;
import qunar.tc.qtracer.codec.Serializer;
import qunar.tc.qtracer.codec.support.BaseSpanSerializer;
import qunar.tc.qtracer.codec.support.LoggerEventSerializer;
import qunar.tc.qtracer.loadbalance.LoadBalance;
import qunar.tc.qtracer.loadbalance.support.ComposeLoadBalance;
import qunar.tc.qtracer.loadbalance.support.ConsistentHashLoadBalance;
import qunar.tc.qtracer.loadbalance.support.RoundRobinLoadBalance;
import qunar.tc.qtracer.logreceiver.LoggerEventReceiver;
import qunar.tc.qtracer.netty.NettyClient;
import qunar.tc.qtracer.spanreceiver.RpcSpanReceiver;

public class ReceiverFactory {

    private ReceiverFactory() {

    }

    private static final Serializer<BaseSpan> SPAN_SERIALIZER = new BaseSpanSerializer();

    private static final Serializer<LoggerEvent> LOGGER_EVENT_SERIALIZER = new LoggerEventSerializer();

    /**
     * Loaded once with auto-reload off, so config edits made after startup do not change queue
     * sizes or timeouts.
     */
    private static final Map<String, String> CONFIG = MapConfig.get("QTrace", "receiver-netty.properties", Feature.create().autoReload(false).build()).asMap();

    static class BaseSpanSupplier implements Supplier<Receiver<BaseSpan>> {

        /**
         * Static fields filled in by the constructor and read later by get().
         */
        private static BlockingQueue<BaseSpan> blockingQueue;

        private static int batchSize;

        private static NettyClient.Config<BaseSpan> config;

        BaseSpanSupplier() {
            // The second argument to Util.getInt is the fallback: a queue of 1000, batches of 100,
            // a 1 s connect timeout, 60 s reader idle, 30 s writer and all idle, and a 1 s close
            // delay.
            blockingQueue = new ArrayBlockingQueue<>(Util.getInt(CONFIG.get("queueSize"), 1000));
            batchSize = Util.getInt(CONFIG.get("batchSize"), 100);
            int connectionTimeoutMS = Util.getInt(CONFIG.get("connectionTimeoutMS"), 1000);
            int readerIdleMS = Util.getInt(CONFIG.get("readerIdleMS"), 60 * 1000);
            int writerIdleMS = Util.getInt(CONFIG.get("writerIdleMS"), 30 * 1000);
            int allIdleMS = Util.getInt(CONFIG.get("allIdleMS"), 30 * 1000);
            int closeDelayMS = Util.getInt(CONFIG.get("closeDelayMS"), 1000);
            config = new NettyClient.Config<>(null, SPAN_SERIALIZER, connectionTimeoutMS, readerIdleMS, writerIdleMS, allIdleMS, closeDelayMS);
        }


        @Override
        public Receiver<BaseSpan> get() {
            // Spans go first to the consistent-hash balancer, with round robin as the composite's
            // second balancer.
            LoadBalance<RpcSpanReceiver.BaseSpanNettyClient> consistenHash = new ConsistentHashLoadBalance<>();
            LoadBalance<RpcSpanReceiver.BaseSpanNettyClient> roundRobin = new RoundRobinLoadBalance<>();
            return new RpcSpanReceiver(new ComposeLoadBalance<RpcSpanReceiver.BaseSpanNettyClient>(consistenHash, roundRobin) {
                @Override
                protected boolean checkPostPartSelect(LoadBalance<RpcSpanReceiver.BaseSpanNettyClient> loadBalance, RpcSpanReceiver.BaseSpanNettyClient target) {
                    if (target != null && target.isActive()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }, blockingQueue, batchSize, config);
        }
    }


    static class LoggerEventSupplier implements Supplier<Receiver<LoggerEvent>> {

        private static BlockingQueue<LoggerEvent> blockingQueue;

        private static int batchSize;

        private static NettyClient.Config<LoggerEvent> config;

        LoggerEventSupplier() {
            // Reads the same keys as the span supplier, so both receivers share one set of
            // settings but each gets its own queue.
            blockingQueue = new ArrayBlockingQueue<>(Util.getInt(CONFIG.get("queueSize"), 1000));
            batchSize = Util.getInt(CONFIG.get("batchSize"), 100);
            int connectionTimeoutMS = Util.getInt(CONFIG.get("connectionTimeoutMS"), 1000);
            int readerIdleMS = Util.getInt(CONFIG.get("readerIdleMS"), 60 * 1000);
            int writerIdleMS = Util.getInt(CONFIG.get("writerIdleMS"), 30 * 1000);
            int allIdleMS = Util.getInt(CONFIG.get("allIdleMS"), 30 * 1000);
            int closeDelayMS = Util.getInt(CONFIG.get("closeDelayMS"), 1000);
            config = new NettyClient.Config<>(null, LOGGER_EVENT_SERIALIZER, connectionTimeoutMS, readerIdleMS, writerIdleMS, allIdleMS, closeDelayMS);
        }

        @Override
        public Receiver<LoggerEvent> get() {
            // Log events use consistent hashing alone, with no check for an active connection.
            LoadBalance<LoggerEventReceiver.LoggerEventNettyClient> loadBalance = new ConsistentHashLoadBalance<>();
            return new LoggerEventReceiver(loadBalance, blockingQueue, batchSize, config);
        }
    }





    /**
     * The supplier constructor runs eagerly here during class initialisation; memoize runs get()
     * only once, on first use, and is thread-safe.
     */
    private static final Supplier<Receiver<BaseSpan>> SPAN_SUPPLIER = Suppliers.memoize(new BaseSpanSupplier());

    private static final Supplier<Receiver<LoggerEvent>> LOG_SUPPLIER = Suppliers.memoize(new LoggerEventSupplier());

    public static Receiver<BaseSpan> getSpanReceiver() {
        return SPAN_SUPPLIER.get();
    }

    public static Receiver<LoggerEvent> getLogReceiver() {
        return LOG_SUPPLIER.get();
    }

}
