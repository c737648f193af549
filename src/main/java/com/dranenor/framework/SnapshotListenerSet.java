/*
 * Keeps a listener collection that can be changed while it is being iterated, copying it on write
 * only when a reader holds it. pending is the editable collection and snapshot is the one handed
 * to readers. acquireSnapshot moves pending into snapshot, and releaseSnapshot hands it back once
 * the last reader is done. Adding or removing while a snapshot is out first copies it into a new
 * pending, so running loops keep seeing the old contents. Locking applies only when threadSafe is
 * set, and subclasses supply the storage type and the copy.
 */
package com.dranenor.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SnapshotListenerSet<C extends Collection<T>, T> {

    public static final boolean ENABLED = true;

    public static final boolean DEBUG = false;

    private final ReentrantLock lock = new ReentrantLock();

    protected final boolean threadSafe;

    private C snapshot;

    /**
     * Count of acquires on the current snapshot not yet released; a nested dispatch on the same
     * snapshot raises it.
     */
    private int activeReaders;

    private C pending;

    protected SnapshotListenerSet(boolean threadSafe) {
        activeReaders = 0;
        this.threadSafe = threadSafe;
        try {
            if (this.threadSafe) {
                lock.lock();
            }
            pending = createStorage();
        }
        finally {
            if (this.threadSafe) {
                lock.unlock();
            }
        }
    }

    public void addListener(T listener) {
        if (listener == null) {
            throw new NullPointerException("Null listener given");
        }
        try {
            if (threadSafe) {
                lock.lock();
            }
            ensureSnapshot();

            // Duplicates are skipped, so a listener is called once per dispatch however often it
            // is added.
            if (!pending.contains(listener)) {
                pending.add(listener);
            }
        }
        finally {
            if (threadSafe) {
                lock.unlock();
            }
        }
    }

    public boolean removeListener(T listener) {
        try {
            if (threadSafe) {
                lock.lock();
            }
            ensureSnapshot();
            return pending.remove(listener);
        }
        finally {
            if (threadSafe) {
                lock.unlock();
            }
        }
    }

    protected abstract C createStorage();

    protected final C acquireSnapshot() {
        try {
            if (threadSafe) {
                lock.lock();
            }
            // pending exists either when nothing is held or when a change was made mid-iteration.
            // In both cases it becomes the new snapshot and the count restarts at 1, and any older
            // snapshot is left to its current readers.
            if (pending != null) {
                snapshot = pending;
                pending = null;
                activeReaders = 1;
            }
            else {
                activeReaders++;
            }
            return snapshot;
        }
        finally {
            if (threadSafe) {
                lock.unlock();
            }
        }
    }

    protected final void releaseSnapshot(C givenSnapshot) {
        try {
            if (threadSafe) {
                lock.lock();
            }
            // Ignore snapshots that are no longer the current one
            if (givenSnapshot != snapshot) {
                return;
            }
            activeReaders--;
            if (activeReaders == 0) {
                // If a change was made while the snapshot was held, the new pending is kept and
                // this snapshot is dropped. Otherwise the snapshot becomes editable again without
                // a copy.
                if (pending == null) {
                    pending = snapshot;
                }
                snapshot = null;
            }
        }
        finally {
            if (threadSafe) {
                lock.unlock();
            }
        }
    }

    @Unguarded
    protected C peekSnapshot() {
        return pending;
    }

    private void ensureSnapshot() {
        // Example: while a dispatch holds snapshot [a, b], adding c copies it to pending [a, b,
        // c], and the loop still sees [a, b].
        if (pending == null) {
            pending = copySnapshot(snapshot);
        }
    }

    protected abstract C copySnapshot(C old);

    public static class ListSnapshot<T> extends SnapshotListenerSet<List<T>, T> {

        public ListSnapshot(boolean threadSafe) {
            super(threadSafe);
        }

        protected List<T> newListStorage() {
            List<T> storage = new ArrayList<>();
            if (threadSafe) {
                return Collections.synchronizedList(storage);
            }
            return storage;
        }

        protected List<T> copyList(List<T> old) {
            List<T> storage = new ArrayList<>(old);
            if (threadSafe) {
                return Collections.synchronizedList(storage);
            }
            return storage;
        }

        @Override
        protected List<T> createStorage() {
            return newListStorage();
        }

        @Override
        protected List<T> copySnapshot(List<T> old) {
            return copyList(old);
        }

    }

    public static class SetSnapshot<T> extends SnapshotListenerSet<Set<T>, T> {

        public SetSnapshot() {
            super(false);
        }

        protected Set<T> newSetStorage() {
            // Backed by a WeakHashMap, so a listener with no other strong reference can vanish
            // from the set.
            return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
        }

        protected Set<T> copySet(Set<T> old) {
            Set<T> storage = Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
            storage.addAll(old);
            return storage;
        }

        @Override
        protected Set<T> createStorage() {
            return newSetStorage();
        }

        @Override
        protected Set<T> copySnapshot(Set<T> old) {
            return copySet(old);
        }
    }
}
