/*
 * Queues items and hands each to process in order, holding them while suspended. Suspend calls
 * nest, and each needs a matching resume.
 */
package com.dranenor.framework;

import java.util.LinkedList;

public abstract class SuspendableQueue<T> {

    private int suspendCount = 0;

    private final LinkedList<T> queue = new LinkedList<>();

    public void suspend() {
        suspendCount++;
    }

    public void resume() {
        // Calling resume more often than suspend throws.
        if (suspendCount < 1) {
            throw new IllegalStateException("Not suspended");
        }
        suspendCount--;

        if (suspendCount <= 0) {
            drain();
        }
    }

    public void enqueue(T request) {
        queue.add(request);
        drain();
    }

    private void drain() {
        // Rechecks the count on each step, so a process call that suspends stops the drain with
        // the rest still queued.
        while (suspendCount <= 0) {
            T next = queue.poll();
            if (next == null) {
                break;
            }
            process(next);
        }
    }

    protected abstract void process(T itm);

}
