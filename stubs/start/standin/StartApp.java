/*
 * The start: stands in for a phone. Starts the stand-in backend, points the app at it, then runs the
 * app under Robolectric from the manifest's launcher with the real Application, prints the texts
 * the screen shows and saves it as target/screen-N.png (the first one also as target/first-screen.png).
 *
 *   mvn -q test -Dtest=StartApp
 *   mvn -q test -Dtest=StartApp -Dsteps="type id_username_text merchant; type id_password_text merchant123; click id_signin_btn"
 *
 * Steps, separated by ';': type ID TEXT (into a field), click ID (a view of the screen), ok / cancel (the
 * dialog's buttons), back, swipe NUMBER FIRST_LAST MMYY (a card on the audio-jack reader, plugged in with
 * -Dreader=audio). After each step the screen's texts are printed; a screen the app opens is followed.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AudioJackReader.class)
public class StartApp {
    Activity screen;
    int shots;

    @Test
    public void start() throws Exception {
        AppSetup.useBackend();
        if ("audio".equals(System.getProperty("reader"))) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AudioJackReader.plugIn(RuntimeEnvironment.getApplication());
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        screen = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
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
            } else if (word[0].equals("ok") || word[0].equals("cancel")) {
                ((AlertDialog) dialog).getButton(word[0].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            } else if (word[0].equals("back")) {
                screen.onBackPressed();
            } else if (word[0].equals("swipe")) {
                String[] arg = word[1].split(" ");
                settle();
                System.out.println(AudioJackReader.swipe(arg[0], arg[1].replace('_', ' '), arg[2]) ? "(card swiped)" : "(the reader is not reading)");
            }
            settle();
            show();
        }
    }

    int id(String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    /** Lets replies arrive and the app settle (2 s), then follows a screen the app opened. */
    void settle() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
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
}
