// Stand-in for the obfuscated support Pools.Pool (a.d.g.b_2): a() = acquire, a(T) = release.
package a.d.g;

public interface b_2<T> {
    /** An idle instance, or null when the pool is empty. */
    T a();

    /** Puts the instance back; false when the pool is full. */
    boolean a(T instance);
}
