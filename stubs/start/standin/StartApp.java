/*
 * The start: stands in for a phone (its screen stack, its touch screen and its permission dialog). Starts
 * the stand-in backend, points the app at it, then runs the app under Robolectric from the manifest's
 * launcher with the real Application, prints the texts the screen shows and saves it as
 * target/screen-N.png (the first one also as target/first-screen.png). External storage is mounted.
 *
 *   mvn -q test -Dtest=StartApp
 *   mvn -q test -Dtest=StartApp -Dsteps="type id_username_text merchant; type id_password_text merchant123; click id_signin_btn"
 *
 * Steps, separated by ';': type ID TEXT (into a field), click ID (a view of the screen), row ID N (item N
 * of the list ID, from 0), ok / cancel (the dialog's buttons), dialog TEXT (into the dialog's field),
 * date YYYY MM DD (set the open date picker, MM from 1, and press its OK), allow / deny (answer the
 * permission request the screen made last), sign (one stroke on the signature pad), back, swipe NUMBER
 * FIRST_LAST MMYY (a card on the audio-jack reader, plugged in with -Dreader=audio). After each step
 * the start lets replies arrive until no progress dialog shows (at most 15 s) and prints the screen's
 * texts. A screen the app opens goes on the stack, the one it leaves is paused and stopped; when the top
 * screen finishes, its result goes to the screen beneath, which comes back. An intent no screen of
 * the app takes (a share) is printed.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.signature.SignatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AudioJackReader.class)
public class StartApp {
    /** A screen on the stack, with the request that opened it (request code -1 without a result). */
    record Opened(ActivityController<? extends Activity> controller, IntentForResult request) {}

    final List<Opened> stack = new ArrayList<>();
    Activity screen;
    int shots;

    @Test
    public void start() throws Exception {
        AppSetup.useBackend();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if ("audio".equals(System.getProperty("reader"))) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AudioJackReader.plugIn(RuntimeEnvironment.getApplication());
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        open(new IntentForResult(launcher.setClassName(launcher.getPackage(), found.get(0).activityInfo.name), -1));
        settle(200);
        show();
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] word = step.trim().split(" ", 2);
            if (word[0].isEmpty()) continue;
            System.out.println("> " + step.trim());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (word[0].equals("type")) {
                String[] arg = word[1].split(" ", 2);
                ((EditText) screen.findViewById(id(arg[0]))).setText(arg.length > 1 ? arg[1] : "");
            } else if (word[0].equals("click")) {
                screen.findViewById(id(word[1])).performClick();
            } else if (word[0].equals("row")) {
                String[] arg = word[1].split(" ");
                shadowOf((ListView) screen.findViewById(id(arg[0]))).performItemClick(Integer.parseInt(arg[1]));
            } else if (word[0].equals("ok") || word[0].equals("cancel")) {
                ((AlertDialog) dialog).getButton(word[0].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            } else if (word[0].equals("dialog")) {
                ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(word[1]);
            } else if (word[0].equals("date")) {
                String[] arg = word[1].split(" ");
                ((DatePickerDialog) dialog).updateDate(Integer.parseInt(arg[0]), Integer.parseInt(arg[1]) - 1, Integer.parseInt(arg[2]));
                ((DatePickerDialog) dialog).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            } else if (word[0].equals("allow") || word[0].equals("deny")) {
                answer(word[0].equals("allow"));
            } else if (word[0].equals("sign")) {
                sign(find(screen.getWindow().getDecorView(), SignatureView.class));
            } else if (word[0].equals("back")) {
                // The back step calls the screen's onBackPressed directly, so a showing dialog is
                // never dismissed by it, unlike Android, which sends the back key to a showing
                // dialog first and lets it close that dialog.
                screen.onBackPressed();
            } else if (word[0].equals("swipe")) {
                String[] arg = word[1].split(" ");
                settle(200);
                System.out.println(AudioJackReader.swipe(arg[0], arg[1].replace('_', ' '), arg[2]) ? "(card swiped)" : "(the reader is not reading)");
                settle(2000); // the card's sound plays to the app
            }
            settle(200);
            follow();
            if (stack.isEmpty()) {
                System.out.println("(the app has closed its last screen)");
                return;
            }
            show();
        }
    }

    int id(String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    /** The phone's permission dialog: grants or denies what the screen asked for last and tells the screen. */
    void answer(boolean allow) {
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        // Every permission asked for gets the same answer in one step, unlike Android, which asks
        // about each permission group in its own dialog, so the user can allow one and deny
        // another.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        } else {
            shadowOf(screen.getApplication()).denyPermissions(asked.requestedPermissions);
        }
        System.out.println("(" + (allow ? "allowed " : "denied ") + String.join(", ", asked.requestedPermissions) + ")");
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** One stroke of a finger across the pad. */
    static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        int w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 10f, h * 0.7f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 2f, h * 0.3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.9f, h * 0.6f, 0));
    }

    /** Lets replies arrive: runs the main looper until no progress dialog shows (at least the given ms, at most 15 s). */
    static void settle(long least) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        for (int i = 0; (i < least / 20 || busy()) && System.currentTimeMillis() < end; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static boolean busy() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /** Follows the app: opens the screens it started, closes the ones that finished, and lets replies arrive each time. */
    void follow() throws Exception {
        for (boolean moved = true; moved; ) {
            moved = false;
            for (IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; moved = true) {
                if (next.intent.getComponent() != null) {
                    open(next);
                } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                    System.out.println("(the phone asks to allow " + String.join(", ", next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + ")");
                } else {
                    System.out.println("(sent " + next.intent.getAction() + " " + next.intent.getType() + " " + next.intent.getExtras() + ")");
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller().get().isFinishing()) {
                    close(i);
                    moved = true;
                }
            }
            if (moved) settle(200);
        }
    }

    /** Opens a screen on top; the one it leaves is paused and stopped. */
    void open(IntentForResult request) throws Exception {
        ActivityController<? extends Activity> left = stack.isEmpty() ? null : stack.get(stack.size() - 1).controller();
        if (left != null) left.pause();
        Class<? extends Activity> type = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
        // A new screen is always built and pushed on top, with launch modes and intent flags such
        // as FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP ignored, unlike Android, which
        // can reuse an open screen or clear the screens above it.
        stack.add(new Opened(Robolectric.buildActivity(type, request.intent).setup(), request));
        if (left != null) left.stop();
        screen = stack.get(stack.size() - 1).controller().get();
    }

    /** Ends a finished screen; when it was on top, the screen beneath gets its result and is restarted and resumed. */
    void close(int i) {
        Opened gone = stack.remove(i);
        if (i == stack.size()) {
            gone.controller().pause();
            if (i > 0) {
                ActivityController<? extends Activity> back = stack.get(i - 1).controller().restart();
                if (gone.request().requestCode >= 0) {
                    Activity top = gone.controller().get();
                    shadowOf(back.get()).receiveResult(gone.request().intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                }
                screen = back.resume().get();
            }
            gone.controller().stop();
        }
        gone.controller().destroy();
    }

    void show() throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName());
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = shots == 0 ? "target/first-screen.png" : "target/screen-" + shots + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
        shots++;
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("[" + field.getHint() + "] " + field.getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The first view of the type in a view's tree. */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
