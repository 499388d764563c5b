/*
 * Clears a list before it goes back into its pool, so the next user gets it empty.
 */
package app.pools;

import java.util.List;

/**
 * Empties a list as it goes back to its pool.
 */
public class ListResetter<T> implements FactoryPools.ObjectResetter<List<T>> {
    @Override
    public void reset(List<T> list) {
        list.clear();
    }
}
