/*
 * Appends spans marked for logging to an hourly file, qtracer-span.<yyyy-MM-dd-HH>.log, under the
 * directory chosen at class load. receive only enqueues into a BatchExecutor, which hands batches
 * to process; process frames each span and writes the batch to the current FileChannel. A daemon
 * thread compares the hour stamp every minute and swaps in a new channel when it changes, closing
 * the old one. While no file is open the channel is null, and spans are dropped instead of queued.
 */
package qunar.tc.qtracer.spanreceiver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.tc.qtracer.BaseSpan;
import qunar.tc.qtracer.Receiver;

/**
 * 负责每小时写入一个文件.
 */
public class LocalFileSpanReceiver implements Receiver<BaseSpan>, BatchExecutor.Processor<BaseSpan> {

    private static final Logger logger = LoggerFactory.getLogger(LocalFileSpanReceiver.class);

    public static final String NAME = "local";

    private static final byte MAGIC = 0x30;

    private static final String filePrefix = "qtracer-span.";
    private static final String fileSuffix = ".log";

    /**
     * Hour-granular stamp; both the file name and the roll-over check use it, so a new file starts
     * when the hour part changes.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH");

    private final byte[] SEPARATOR_PATTERN = "[BEGIN_OF_QSPAN]".getBytes();

    /**
     * Stamp of the currently open file, set by createFileChannel() and by the roller after each
     * swap.
     */
    private volatile String pattern;

    /**
     * Opened during construction for the current hour; null means the last open failed.
     */
    private volatile FileChannel fileChannel = createFileChannel();

    private BatchExecutor<BaseSpan> executor;

    public LocalFileSpanReceiver(int queueSize) {
        scheduleRollOver();
        executor = new BatchExecutor<BaseSpan>("qtracer", 10, this);
        executor.setQueueSize(queueSize);
        executor.setThreads(1);
        executor.init();
    }

    @Override
    public void receive(BaseSpan span) {
        if (!span.isLog()) {
            return;
        }
        if (fileChannel == null) {
            return;
        }
        executor.addItem(span);
    }

    /**
     * One readBytes call may write fewer bytes than asked, so it repeats until the total written
     * reaches the starting readable count.
     */
    private void write(ByteBuf buf) {
        if (fileChannel == null) {
            return;
        }
        try {
            int readableBytes = buf.readableBytes();
            int size = 0;
            while (size < readableBytes) {
                size += buf.readBytes(fileChannel, buf.readableBytes());
            }
        } catch (IOException e) {
            logger.error("write error", e);
        }
    }

    private void write(ByteBuffer[] buffers) {
        if (fileChannel == null) {
            return;
        }
        try {
            fileChannel.write(buffers);
        } catch (IOException e) {
            logger.error("write error", e);
        }
    }

    @Override
    public void close() {
        close(fileChannel);
    }

    private void close(FileChannel fileChannel) {
        if (fileChannel == null) {
            return;
        }
        try {
            fileChannel.close();
        } catch (IOException ignore) {
        }
    }

    private FileChannel createFileChannel() {
        pattern = dateFormat.format(new Date());
        return createFileChannel(pattern);
    }

    /**
     * An existing file gets its position moved to its end, so reopening within the same hour
     * appends after earlier spans; an IOException is logged and yields null.
     */
    private FileChannel createFileChannel(String pattern) {
        try {
            File file = new File(home, filePrefix + pattern + fileSuffix);
            if (!file.exists()) {
                file.createNewFile();
                return new RandomAccessFile(file, "rw").getChannel();
            } else {
                FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
                channel.position(channel.size());
                return channel;
            }
        } catch (IOException e) {
            logger.error("create qtracer log file failed", e);
            return null;
        }
    }

    private void scheduleRollOver() {
        ScheduledExecutorService scheduledExecutorService =
                Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "qtracer-localfile-receiver-roller");
                        thread.setDaemon(true);
                        return thread;
                    }
                });

        // First check runs 1 second after start, then 60 seconds after each check ends, so a file
        // can keep receiving spans for up to about a minute past the hour.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                String current = dateFormat.format(new Date());
                if (current.equals(pattern)) {
                    return;
                }
                // The new channel and stamp are published before the old channel is closed. If the
                // new file cannot be opened the stamp still advances, so spans are dropped until a
                // later hour's file opens.
                FileChannel origin = fileChannel;
                fileChannel = createFileChannel(current);
                pattern = current;
                close(origin);
            }
        }, 1, 60, TimeUnit.SECONDS);
    }

    /**
     * 输出文件格式
     * | qspanSeparator | magic | span |
     */
    @Override
    public void process(List<BaseSpan> list) {
        // A single span uses one buffer; larger batches build one buffer per span and pass their
        // NIO views to one gathering write.
        try {
            if (list.size() == 0) {
                return;
            }
            if (list.size() == 1) {
                ByteBuf buf = null;
                try {
                    buf = ByteBufAllocator.DEFAULT.ioBuffer();
                    write(list.get(0), buf);
                    write(buf);
                } finally {
                    ReferenceCountUtil.release(buf);
                }
            } else {
                ByteBuffer[] buffers = new ByteBuffer[list.size()];
                ByteBuf[] bufs = new ByteBuf[list.size()];
                try {
                    for (int i = 0; i < buffers.length; i++) {
                        ByteBuf buf = ByteBufAllocator.DEFAULT.ioBuffer();
                        bufs[i] = buf;
                        write(list.get(i), buf);
                        // nioBuffer may share the ByteBuf's memory, so the ByteBufs are released
                        // only after the gathering write.
                        buffers[i] = buf.nioBuffer();
                    }
                    write(buffers);
                } finally {
                    // Runs even after a failure mid-batch; slots never filled are null, which
                    // ReferenceCountUtil.release ignores.
                    for (int i = 0; i < bufs.length; i++) {
                        ReferenceCountUtil.release(bufs[i]);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("log qtracer span error", e);
        }
    }

    private void write(BaseSpan span, ByteBuf buf) throws IOException {
        ByteBufOutputStream bs = new ByteBufOutputStream(buf);
        bs.write(SEPARATOR_PATTERN);
        bs.writeByte(MAGIC);
        span.write(bs);
    }

    private static final File home;

    static {
        // Resolved once at class load: <catalina.base>/logs when that system property is set,
        // otherwise the relative directory target.
        String catalinaBase = System.getProperty("catalina.base");
        if (catalinaBase == null) {
            catalinaBase = "target";
        } else {
            catalinaBase += "/logs";
        }

        home = new File(catalinaBase);

        logger.info("qtracer logging in : " + catalinaBase);
    }
}
