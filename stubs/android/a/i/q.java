// Stand-in for the obfuscated lifecycle Observer (a.i.q): a(T) = onChanged(T).
package a.i;

public interface q<T> {
    void a(T t);
}
