// Stand-in for the obfuscated ViewModelProviders (a.a.a.C): C.a(activity).a(X.class) gives one X per
// activity per class, made with its (Application) constructor; the activity's models are cleared
// (a.i.a_2.clear(), ViewModel.onCleared) and dropped when the activity is destroyed.
package a.a.a;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.WeakHashMap;

public class C {
    private static final WeakHashMap<Activity, C> stores = new WeakHashMap<>();

    public final Activity activity;
    public final HashMap<Class<?>, Object> models = new HashMap<>();

    private C(Activity activity) {
        this.activity = activity;
    }

    /** ViewModelProviders.of(activity) */
    public static C a(Activity activity) {
        C store = stores.get(activity);
        if (store == null) {
            store = new C(activity);
            stores.put(activity, store);
            activity.registerActivityLifecycleCallbacks(new Clearer(store));
        }
        return store;
    }

    /** ViewModelProvider.get(Class) */
    public <T> T a(Class<T> modelClass) {
        Object model = models.get(modelClass);
        if (model == null) {
            try {
                model = modelClass.getConstructor(Application.class).newInstance(activity.getApplication());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
            models.put(modelClass, model);
        }
        return modelClass.cast(model);
    }

    private static final class Clearer implements Application.ActivityLifecycleCallbacks {
        private final C store;

        Clearer(C store) {
            this.store = store;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            stores.remove(activity);
            for (Object model : store.models.values()) {
                if (model instanceof a.i.a_2) {
                    ((a.i.a_2) model).clear();
                }
            }
            store.models.clear();
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
