/*
 * Hands a list pool a new, empty ArrayList each time it asks for one.
 */
package app.pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the empty lists of FactoryPools.createListPool.
 */
public class ListCreator<T> implements FactoryPools.ObjectCreator<List<T>> {
    @Override
    public List<T> create() {
        return new ArrayList<T>();
    }
}
