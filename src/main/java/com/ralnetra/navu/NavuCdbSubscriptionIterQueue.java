package com.ralnetra.navu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * class holding the queue of diff iterations for this subscription (sub point).
 *
 */
public final class NavuCdbSubscriptionIterQueue {

    private BlockingQueue<IterationEntry> queue;

    /**
     * constructor should not be called from outside...
     *
     * @param queue
     *            the queue of iterations
     */
    protected NavuCdbSubscriptionIterQueue(
            BlockingQueue<IterationEntry> queue) {
        this.queue = queue;
    }

    /**
     * Blocks the calling thread until an iteration is queued and throws InterruptedException if
     * interrupted while waiting.
     */
    public IterationEntry nextIteration() throws InterruptedException {
        return queue.take();
    }

    /**
     * Never blocks; returns only the entries queued at call time, in queue order, and an empty
     * list when nothing is queued.
     */
    public List<IterationEntry> drainRemaining() {
        List<IterationEntry> remaining = new ArrayList<IterationEntry>();
        queue.drainTo(remaining);
        return remaining;
    }

    protected BlockingQueue<IterationEntry> getQueue() {
        return this.queue;
    }

}
