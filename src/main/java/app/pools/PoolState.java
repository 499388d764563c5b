/*
 * Base for each pooled object's bookkeeping; Default's volatile flag makes a release visible to
 * other threads.
 */
package app.pools;

/**
 * Pool bookkeeping of a FactoryPools.Poolable object.
 */
public abstract class PoolState {

    /** Whether the object is back in its pool. */
    public static class Default extends PoolState {
        public volatile boolean released;
    }
}
