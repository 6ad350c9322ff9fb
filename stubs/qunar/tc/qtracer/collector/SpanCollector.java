package qunar.tc.qtracer.collector;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.io.Closeable;
import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;

/**
 * Stand-in for the QTracer collection server, which is not to be had. It listens on a port of this machine,
 * registers itself as 127.0.0.1:port (ephemeral) under /qtracer/server/group/default in the ZooKeeper it is given,
 * decodes the frames that NettyClient sends (a 4-byte length, then spans in BaseSpan's layout), prints each span
 * and keeps it in {@link #received}.
 * Run: SpanCollector zookeeperAddress [port]
 */
public class SpanCollector implements Closeable {
    private static final String GROUP_PATH = "/qtracer/server/group/default";

    public final BlockingQueue<ReceivedSpan> received = new LinkedBlockingQueue<ReceivedSpan>();

    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel channel;
    private final String address;
    private final CuratorFramework curator;

    public SpanCollector(String zkAddress, int port) throws Exception {
        channel = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
                                new SimpleChannelInboundHandler<ByteBuf>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) throws Exception {
                                        receive(frame);
                                    }
                                });
                    }
                })
                .bind("127.0.0.1", port).sync().channel();
        address = "127.0.0.1:" + ((InetSocketAddress) channel.localAddress()).getPort();
        curator = CuratorFrameworkFactory.newClient(zkAddress, new ExponentialBackoffRetry(1000, 3));
        curator.start();
        curator.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(GROUP_PATH + "/" + address);
    }

    private void receive(ByteBuf frame) throws Exception {
        DataInputStream in = new DataInputStream(new ByteBufInputStream(frame));
        List<ReceivedSpan> batch = new ArrayList<ReceivedSpan>();
        while (frame.isReadable()) {
            batch.add(ReceivedSpan.read(in));
        }
        for (ReceivedSpan span : batch) {
            span.batchSize = batch.size();
            System.out.println("[" + address + "] " + span);
            received.add(span);
        }
    }

    public String getAddress() {
        return address;
    }

    /**
     * Leaves ZooKeeper (the ephemeral node goes with the session) and closes every connection.
     */
    @Override
    public void close() {
        curator.close();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    public static void main(String[] args) throws Exception {
        SpanCollector collector = new SpanCollector(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("collecting spans at " + collector.getAddress());
        collector.channel.closeFuture().sync();
    }
}
