package app.pools;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.List;

/**
 * Provides factory methods for various implementations of {@link Pools.Pool}.
 */
public final class FactoryPools {
  /** Provides a new instance of a class to go in a pool. */
  public interface ObjectCreator<T> {
    T create();
  }

  /**
   * Idle lists are held up to 20 at a time; ListCreator makes new ones and ListResetter runs on
   * each list as it is released.
   */
  public static <T> Pools.Pool<List<T>> createListPool() {
    int maxPoolSize = 20;
    Pools.Pool<List<T>> result = new Pools.SimplePool<>(maxPoolSize);
    return wrapPool(result, new ListCreator<T>(), new ListResetter<T>());
  }

  /**
   * Only Poolable types are accepted so their pool state can be flagged; nothing is reset on
   * release.
   */
  public static <T extends Poolable> Pools.Pool<T> createPool(int size, ObjectCreator<T> creator) {
    Pools.Pool<T> pool = new Pools.SimplePool<>(size);
    return wrapPool(pool, creator, FactoryPools.<T>getNoOpResetter());
  }

  public static <T> Pools.Pool<T> wrapPool(Pools.Pool<T> pool, ObjectCreator<T> creator,
                                    ObjectResetter<T> resetter) {
    return new FactoryPoolImpl<>(pool, creator, resetter);
  }

  @SuppressWarnings("unchecked")
  private static <T> ObjectResetter<T> getNoOpResetter() {
    // The shared no-op resetter ignores its argument, so this unchecked cast cannot fail for any
    // T.
    return (ObjectResetter<T>) noOpResetter;
  }

  /** Wraps a pool, creating instances on demand and resetting them before they are released. */
  private static final class FactoryPoolImpl<T> implements Pools.Pool<T> {
    public final Pools.Pool<T> wrappedPool;
    public final ObjectCreator<T> creator;
    public final ObjectResetter<T> resetter;

    public FactoryPoolImpl(Pools.Pool<T> wrappedPool, ObjectCreator<T> creator,
        ObjectResetter<T> resetter) {
      this.wrappedPool = wrappedPool;
      this.creator = creator;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // A null from the wrapped pool means nothing was idle, and a fresh instance is created
      // instead.
      T result = wrappedPool.acquire();
      if (result == null) {
        result = creator.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // The released flag is cleared on every acquire; getPoolState must return a
      // PoolState.Default or the cast throws.
      if (result instanceof Poolable) {
        ((PoolState.Default) ((Poolable) result).getPoolState()).released = false;
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      // The instance is flagged released and reset before it is offered back; the wrapped pool's
      // answer is passed through unchanged.
      if (instance instanceof Poolable) {
        ((PoolState.Default) ((Poolable) instance).getPoolState()).released = true;
      }
      resetter.reset(instance);
      return wrappedPool.release(instance);
    }
  }

  /** Permit customization of what happens just prior to recycling a used object. */
  public interface ObjectResetter<T> {
    void reset(T object);
  }

  public static final ObjectResetter<Object> noOpResetter = new ObjectResetter<Object>() {
    @Override
    public void reset(Object object) {
      // Do nothing.
    }
  };

  /** Any class that includes a {@link PoolState} should implement this interface. */
  public interface Poolable {
    /** Return an instance of {@link PoolState} for this object. */
    PoolState getPoolState();
  }
}
