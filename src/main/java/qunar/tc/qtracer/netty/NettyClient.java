/*
 * write offers a message into the queue and schedules flush on the channel's event loop. Flush
 * drains batches of up to batchSize messages. BatchEncoder then concatenates each batch, and
 * LengthFieldPrepender prefixes it into one frame. A failed connect or a closed channel schedules
 * a new connect after one second until close sets the closed flag. Every client shares one static
 * daemon event loop group.
 */
package qunar.tc.qtracer.netty;

import com.google.common.net.HostAndPort;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.tc.qtracer.codec.Serializer;

/**
 * 到一个server的连接. write把消息放入(各client共用的)有界队列, 队列满时丢弃;
 * 连接上的线程把等待的消息每batchSize个编码为一帧: | 长度 | 消息* |. 连接断开后会重连.
 */
public class NettyClient<T> {
    private static final Logger log = LoggerFactory.getLogger(NettyClient.class);

    /**
     * Fixed pause before each reconnect attempt, with no backoff.
     */
    private static final long RECONNECT_DELAY_MS = 1000;

    /**
     * 0 threads lets Netty choose its default count; daemon threads keep the group from holding
     * the JVM open.
     */
    private static final EventLoopGroup GROUP = new NioEventLoopGroup(0, new DefaultThreadFactory("qtracer-netty", true));

    protected final Config<T> config;

    /**
     * May be shared by several clients, so one connection's flush can drain messages written
     * through another.
     */
    private final BlockingQueue<T> queue;
    private final int batchSize;
    private final Bootstrap bootstrap;

    /**
     * Replaced on every connect attempt, even before it succeeds, so readers may see a channel
     * that is still connecting; volatile for cross-thread visibility.
     */
    private volatile Channel channel;
    /**
     * Once set it stops all further reconnects; nothing clears it.
     */
    private volatile boolean closed = false;

    /**
     * One task instance is reused for every write. Each run drains whatever is queued, so extra
     * runs find an empty queue and only flush.
     */
    private final Runnable flusher = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    public NettyClient(BlockingQueue<T> queue, int batchSize, Config<T> config) {
        this.queue = queue;
        this.batchSize = batchSize;
        this.config = config;
        HostAndPort server = HostAndPort.fromString(config.getServer());
        this.bootstrap = new Bootstrap()
                .group(GROUP)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.connectionTimeoutMS)
                .remoteAddress(server.getHost(), server.getPort())
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        // Outbound handlers run from last to first: BatchEncoder turns a List
                        // batch into bytes, then LengthFieldPrepender adds a 4-byte length.
                        // IdleStateHandler emits idle events using the three configured timeouts.
                        ch.pipeline().addLast(
                                new IdleStateHandler(config.readerIdleMS, config.writerIdleMS, config.allIdleMS, TimeUnit.MILLISECONDS),
                                new LengthFieldPrepender(4),
                                new BatchEncoder(),
                                new ChannelInboundHandlerAdapter() {
                                    @Override
                                    public void channelInactive(ChannelHandlerContext ctx) {
                                        log.info("connection to {} closed", config.getServer());
                                        // Fires for every closed connection, including one closed
                                        // by close(); reconnect then returns early because closed
                                        // is already set.
                                        reconnect();
                                    }
                                });
                    }
                });
        // Waits at most the connect timeout and ignores the outcome, since a failed attempt has
        // already scheduled its own retry through the listener.
        connect().awaitUninterruptibly(config.connectionTimeoutMS);
    }

    public boolean isActive() {
        // Reflects only the current channel, which may still be a pending reconnect.
        return channel.isActive();
    }

    public void write(T message) {
        // offer never blocks: when the queue is full the message is logged and dropped, not
        // retried.
        if (!queue.offer(message)) {
            log.warn("queue is full, discarded one to {}", config.getServer());
            return;
        }
        // Flush runs on the channel's event loop, so draining and writing to that channel stay on
        // one thread.
        channel.eventLoop().execute(flusher);
    }

    /**
     * 发出还在等待的消息, closeDelayMS后关闭连接
     */
    public void close() {
        // Set first so that channelInactive from the coming close does not start a new connection.
        closed = true;
        final Channel ch = channel;
        ch.eventLoop().execute(flusher);
        // Blocks the caller until the delayed close has run, which is at least closeDelayMS later.
        ch.eventLoop().schedule(new Runnable() {
            @Override
            public void run() {
                ch.close();
            }
        }, config.closeDelayMS, TimeUnit.MILLISECONDS).awaitUninterruptibly();
    }

    private ChannelFuture connect() {
        ChannelFuture future = bootstrap.connect();
        // Assigned immediately so write and flush always have a channel object, even while it is
        // still connecting.
        channel = future.channel();
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                if (!f.isSuccess()) {
                    log.warn("connect to {} failed", config.getServer(), f.cause());
                    reconnect();
                }
            }
        });
        return future;
    }

    private void reconnect() {
        // Checked here and again when the timer fires, because close may happen during the
        // one-second wait.
        if (closed) {
            return;
        }
        GROUP.schedule(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    connect();
                }
            }
        }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void flush() {
        Channel ch = channel;
        // While inactive, messages stay in the queue, within its capacity, until a flush runs on
        // an active channel.
        if (!ch.isActive()) {
            return;
        }
        List<T> batch = new ArrayList<T>(batchSize);
        // Each drain becomes one write and therefore one frame; e.g. 250 queued with batchSize 100
        // gives frames of 100, 100 and 50.
        while (queue.drainTo(batch, batchSize) > 0) {
            ch.write(batch);
            batch = new ArrayList<T>(batchSize);
        }
        // A single flush pushes every batch written above to the socket.
        ch.flush();
    }

    private class BatchEncoder extends MessageToByteEncoder<List<T>> {
        @Override
        protected void encode(ChannelHandlerContext ctx, List<T> batch, ByteBuf out) throws Exception {
            // Messages are appended back to back with no delimiter, so the frame length covers the
            // whole batch.
            for (T message : batch) {
                config.serializer.serialize(message, out);
            }
        }
    }

    /**
     * Settings for one connection, fixed at construction. Timeouts are in milliseconds, and an
     * idle value of 0 disables that idle check.
     */
    public static class Config<T> {
        private final String server;
        private final Serializer<T> serializer;
        private final int connectionTimeoutMS;
        private final int readerIdleMS;
        private final int writerIdleMS;
        private final int allIdleMS;
        private final int closeDelayMS;

        public Config(String server, Serializer<T> serializer, int connectionTimeoutMS, int readerIdleMS,
                      int writerIdleMS, int allIdleMS, int closeDelayMS) {
            this.server = server;
            this.serializer = serializer;
            this.connectionTimeoutMS = connectionTimeoutMS;
            this.readerIdleMS = readerIdleMS;
            this.writerIdleMS = writerIdleMS;
            this.allIdleMS = allIdleMS;
            this.closeDelayMS = closeDelayMS;
        }

        /**
         * A host:port string, parsed by HostAndPort in the NettyClient constructor.
         */
        public String getServer() {
            return server;
        }
    }

    /**
     * Copies every setting from an existing Config and lets only the server be replaced.
     */
    public static class ConfigBuilder<T> {
        private final Config<T> config;
        private String server;

        public ConfigBuilder(Config<T> config) {
            this.config = config;
            this.server = config.server;
        }

        public ConfigBuilder<T> setServer(String server) {
            this.server = server;
            return this;
        }

        public Config<T> build() {
            return new Config<T>(server, config.serializer, config.connectionTimeoutMS, config.readerIdleMS,
                    config.writerIdleMS, config.allIdleMS, config.closeDelayMS);
        }
    }
}
