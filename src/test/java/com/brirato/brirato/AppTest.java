/*
 * A base class for the screen tests. Before each test it forgets the last dialog read and points
 * the app at the backend through AppSetup, and its static helpers open screens the way the app
 * does. waitFor is the common polling loop, and dialogMessage, next and login are built on it, so
 * each waits for asynchronous server replies by running the main looper instead of sleeping a
 * fixed time. Subclasses share the static seen field, which lets dialogMessage pass over a dialog
 * already read.
 */
package com.brirato.brirato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brirato.brirato.activities.Home.AppHomeScreenActivity;
import com.brirato.brirato.activities.Login.AppLoginActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Year;
import java.util.function.BooleanSupplier;

import standin.AppSetup;

/** Runs the app against the stand-in backend, as a user would: screens are opened the way the app opens them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void useBackend() {
        // seen is static and would otherwise carry over from an earlier test.
        seen = null;
        AppSetup.useBackend();
    }

    /** Lets the main looper run until the condition holds, as replies come back from the server. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline of 15 s, so slow server replies still fit.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Wrapping the interrupt keeps waitFor free of a throws clause, so tests call it
                // without declaring InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    /** An expiry that stays in the future: December, five years on. */
    public static final String EXPIRY = String.format("12%02d", (Year.now().getValue() + 5) % 100);

    static AlertDialog seen;

    /** Waits for a dialog not seen before and returns its message. */
    public static String dialogMessage() {
        // ProgressDialog extends AlertDialog, so the spinner shown while a request runs would
        // otherwise be taken for the answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != seen
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Remembering the dialog makes the next call wait for a newer one.
        seen = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(seen).getMessage().toString();
    }

    /** Waits for the activity to start the given screen and brings that screen up; permission requests are passed over. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity consumes each intent, so ones without an explicit component
            // are dropped for good; the loop stops at the first intent that names a screen.
            for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // Building from the started intent hands its extras to the screen; setup runs it through
        // create, start and resume.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    public static AppLoginActivity loginScreen() {
        return Robolectric.buildActivity(AppLoginActivity.class).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // A null here means the id is not on that activity's layout.
        assertNotNull(field);
        field.setText(text);
    }

    public static AppHomeScreenActivity login(String username, String password) {
        AppLoginActivity login = loginScreen();
        type(login, R.id.id_username_text, username);
        type(login, R.id.id_password_text, password);
        login.findViewById(R.id.id_signin_btn).performClick();
        // Fails unless sign-in leads straight to home.
        return next(login, AppHomeScreenActivity.class);
    }
}
