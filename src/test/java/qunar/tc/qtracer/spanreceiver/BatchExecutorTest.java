/*
 * Checks BatchExecutor with a queue of two. While the processor is blocked on the first item, two
 * more are queued and a fourth is refused, and once released the two waiting items are processed
 * as one batch.
 */
package qunar.tc.qtracer.spanreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BatchExecutorTest {

    @Test
    public void fullQueueDropsAndWaitingItemsGoAsOneBatch() throws Exception {
        final CountDownLatch processing = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final List<List<Integer>> batches = new CopyOnWriteArrayList<List<Integer>>();
        // The processor keeps a copy of each batch, signals that it has started, then blocks until
        // released, which holds the worker on item 1.
        BatchExecutor<Integer> executor = new BatchExecutor<Integer>("test", 10, new BatchExecutor.Processor<Integer>() {
            @Override
            public void process(List<Integer> items) {
                batches.add(new ArrayList<Integer>(items));
                processing.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The queue size is set before init, with room for two waiting items.
        executor.setQueueSize(2);
        executor.init();

        assertTrue(executor.addItem(1));
        assertTrue(processing.await(5, TimeUnit.SECONDS));
        // Item 1 has already left the queue for the blocked worker, so 2 and 3 fill it and addItem
        // returns false for 4, which is dropped.
        assertTrue(executor.addItem(2));
        assertTrue(executor.addItem(3));
        assertFalse(executor.addItem(4));
        release.countDown();
        // Waits up to five seconds for the second batch.
        for (long end = System.currentTimeMillis() + 5000; batches.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2, 3)), batches);
    }
}
