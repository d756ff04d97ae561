package com.raizlabs.coreutils.collections;

import java.util.Collection;
import java.util.HashSet;

/**
 * A thread-safe {@link HashSet} that allows batching changes to the set as part of a transaction. In
 * normal usage, {@link #add(Object)} and {@link #remove(Object)} behave exactly like their
 * non-transactional counterparts. When a transaction has been activated by calling the
 * {@link #beginTransaction()} method, add/remove calls will be stored in intermediate sets. Then
 * the user can call {@link #endTransaction()} to merge the changes into the original data structure.
 * 
 * This transaction mechanism supercedes any implementation of
 * {@link java.util.Iterator#remove()} or {@link HashSet#addAll(java.util.Collection)}. You should use
 * this only if you perform multiple operations on a collection at the same
 * time, and those operations cannot be made in a single batch with
 * {@link java.util.Iterator#remove()}/{@link HashSet#addAll(java.util.Collection)}.
 * 
 * A caller iterating it while another thread may change it holds the lock on the set meanwhile.
 * 
 * 
 * @param <T>
 */
public class TransactionalHashSet<T> extends HashSet<T> {

    private static final long serialVersionUID = -7093089056781106409L;

    /**
     * Every read and write happens while holding the lock on this.
     */
    private volatile boolean inTransaction;

    private HashSet<T> toAdd;
    private HashSet<T> toRemove;

    public TransactionalHashSet() {
        super();
        init();
    }

    public TransactionalHashSet(Collection<? extends T> collection) {
        super(collection);
        init();
    }

    private void init() {
        this.inTransaction = false;
        this.toAdd = new HashSet<T>();
        this.toRemove = new HashSet<T>();
    }

    /**
     * Activates a new transaction on this collection. Subsequent add/remove calls will be processed
     * once {@link #endTransaction()} is called.
     */
    public void beginTransaction() {
        synchronized (this) {
            this.inTransaction = true;
        }
    }

    /**
     * Finishes the transaction by applying the pending add/remove calls to the collection. All
     * pending operations are performed immediately.
     */
    public void endTransaction() {
        synchronized (this) {
            if (inTransaction) {
                // Cleared before replaying so add/remove below go straight to HashSet instead of
                // cataloguing into toAdd/toRemove while they are being iterated.
                inTransaction = false;

                // Process updates to apply
                for (T updateToApply : toAdd) {
                    add(updateToApply);
                }

                // add and remove keep toAdd and toRemove disjoint, so applying additions before
                // removals does not change the result.
                for (T removalToApply : toRemove) {
                    remove(removalToApply);
                }

                toAdd.clear();
                toRemove.clear();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.HashSet#add(java.lang.Object)
     */
    @Override
    public boolean add(T object) {
        synchronized (this) {
            // During the transaction, catalog these change operations
            if (inTransaction) {
                // Taken before toAdd is updated, so it reflects the state before this call.
                boolean willBeAdded = this.contains(object) || this.toAdd.contains(object);

                // If this object is not part of the source in the first place, indicate it will be
                // added.
                toAdd.add(object);

                // Remove the addition if we previously set this to be removed. Otherwise, we
                // describe the insertion of a member that was not in the collection to begin with
                // by
                // returning true.
                return this.toRemove.remove(object) ? true : !willBeAdded;
            } else {
                return super.add(object);
            }
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        synchronized (this) {
            return super.addAll(collection);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.HashSet#remove(java.lang.Object)
     */
    @Override
    public boolean remove(Object object) {
        synchronized (this) {
            if (inTransaction) {
                // A pending removal returns false; a pending addition is cancelled, and the
                // element is still queued for removal at commit.
                if (!toRemove.contains(object) && (toAdd.remove(object) || contains(object))) {
                    toRemove.add((T) object);
                    return true;
                } else {
                    return false;
                }
            } else {
                return super.remove(object);
            }
        }
    }

    @Override
    public boolean contains(Object object) {
        synchronized (this) {
            return super.contains(object);
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        synchronized (this) {
            if (inTransaction) {
                // Each element goes through remove, as addAll's go through add, so the removals
                // wait for the commit.
                boolean changed = false;
                for (Object object : collection) {
                    changed |= remove(object);
                }
                return changed;
            }
            return super.removeAll(collection);
        }
    }

    @Override
    public void clear() {
        synchronized (this) {
            if (inTransaction) {
                // Catalogued like remove: pending additions are dropped and every member is
                // removed at commit.
                toAdd.clear();
                toRemove.addAll(this);
            } else {
                removeAll(this);
            }
        }
    }
}
