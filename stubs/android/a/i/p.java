// Stand-in for the obfuscated MutableLiveData (a.i.p): a(T) sets the value and hands it to every
// observer on the main thread; an observer added after a value was set gets that value at once.
// Observers belong to an activity and are dropped once it is destroyed.
package a.i;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class p<T> {
    private final LinkedHashMap<q<T>, Activity> observers = new LinkedHashMap<>();
    private T value;
    private boolean hasValue;

    /** setValue / postValue: off the main thread the value is posted to it. */
    public void a(final T newValue) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    a(newValue);
                }
            });
            return;
        }
        value = newValue;
        hasValue = true;
        for (Map.Entry<q<T>, Activity> entry : new ArrayList<>(observers.entrySet())) {
            deliver(entry.getValue(), entry.getKey());
        }
    }

    /** observe(owner, observer) */
    public void a(Activity owner, q<T> observer) {
        if (owner.isDestroyed()) {
            return;
        }
        observers.put(observer, owner);
        if (hasValue) {
            deliver(owner, observer);
        }
    }

    public void observe(Activity owner, q<T> observer) {
        a(owner, observer);
    }

    private void deliver(Activity owner, q<T> observer) {
        if (owner.isDestroyed()) {
            observers.remove(observer);
            return;
        }
        observer.a(value);
    }
}
