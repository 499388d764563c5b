// Stand-in for the obfuscated AndroidViewModel (a.i.a_2): holds the Application; clear() is
// ViewModel.onCleared, called by a.a.a.C when the owning activity is destroyed.
package a.i;

import android.app.Application;

public class a_2 {
    public final Application application;

    public a_2(Application application) {
        this.application = application;
    }

    public void clear() {
    }
}
