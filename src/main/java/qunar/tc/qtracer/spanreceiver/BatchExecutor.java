/*
 * Separates producers from a slow consumer. addItem offers into a bounded queue. Each worker
 * blocks for one item, drains up to batchSize-1 more and passes the batch to the processor.
 * setQueueSize and setThreads take effect only if called before init, and init must run before
 * addItem because it creates the queue and starts the threads.
 */
package qunar.tc.qtracer.spanreceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 有界队列, 由threads个daemon线程取出, 每次最多batchSize个交给processor. 队列满时addItem丢弃, 不阻塞调用方.
 */
public class BatchExecutor<T> {
    private static final Logger logger = LoggerFactory.getLogger(BatchExecutor.class);

    public interface Processor<T> {
        void process(List<T> items);
    }

    private final String name;
    private final int batchSize;
    private final Processor<T> processor;

    /**
     * Defaults that init uses when the setters are not called.
     */
    private int queueSize = 1000;
    private int threads = 1;

    private BlockingQueue<T> queue;

    public BatchExecutor(String name, int batchSize, Processor<T> processor) {
        this.name = name;
        this.batchSize = batchSize;
        this.processor = processor;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public void init() {
        queue = new ArrayBlockingQueue<T>(queueSize);
        for (int i = 0; i < threads; i++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    processLoop();
                }
            }, name + "-batch-" + i);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Returns false when the queue is full, leaving it to the caller to handle the dropped item.
     */
    public boolean addItem(T item) {
        return queue.offer(item);
    }

    private void processLoop() {
        while (true) {
            List<T> batch = new ArrayList<T>(batchSize);
            try {
                // Blocks until an item arrives, so workers never spin and batches are never empty.
                batch.add(queue.take());
            } catch (InterruptedException e) {
                // Interruption ends this worker permanently; no replacement thread is started.
                return;
            }
            // Takes only what is already queued, without waiting; e.g. with batchSize 100 and 30
            // more items waiting, the batch holds 31.
            queue.drainTo(batch, batchSize - 1);
            try {
                // Catching Throwable keeps a failing processor from killing the worker; that batch
                // is logged and lost.
                processor.process(batch);
            } catch (Throwable e) {
                logger.error("{} process error", name, e);
            }
        }
    }
}
