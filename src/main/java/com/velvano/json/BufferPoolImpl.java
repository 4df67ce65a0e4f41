/*
 * Pools 4096-char buffers in a queue held only through a weak reference, so once the collector
 * clears it a fresh empty queue is made and any pooled buffers are dropped.
 */
package com.velvano.json;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BufferPoolImpl {
    private WeakReference queue;

    public final char[] take() {
        char[] buf = (char[]) getQueue().poll();
        if (buf == null) {
            buf = new char[4096];
        }
        return buf;
    }

    private ConcurrentLinkedQueue getQueue() {
        WeakReference ref = this.queue;
        if (ref != null) {
            ConcurrentLinkedQueue existing = (ConcurrentLinkedQueue) ref.get();
            if (existing != null) {
                return existing;
            }
        }
        ConcurrentLinkedQueue created = new ConcurrentLinkedQueue();
        this.queue = new WeakReference(created);
        return created;
    }

    public final void recycle(char[] buffer) {
        // Any array is accepted and its size is not checked, so take may later return a buffer of
        // another length.
        getQueue().offer(buffer);
    }
}
