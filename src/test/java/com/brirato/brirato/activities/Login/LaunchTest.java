/*
 * Checks launch without the screen-test base class: Robolectric loads the app's own Application
 * from the manifest, the launcher intent resolves to AppLoginActivity as its first match, and that
 * activity, started with the same intent, shows the username, password, sign-in and register
 * views.
 */
package com.brirato.brirato.activities.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.brirato.brirato.R;
import com.brirato.brirato.swiper.SwiperAppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The manifest's launcher comes up under the real Application and shows the login form. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsLoginForm() throws Exception {
        // No @Config override here, so the manifest's Application class is the one in use.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SwiperAppContext);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.brirato.brirato");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Only the first match is checked; an empty list would throw.
        assertEquals(AppLoginActivity.class.getName(), found.get(0).activityInfo.name);

        Activity login = Robolectric.buildActivity(AppLoginActivity.class, main).setup().get();
        for (int id : new int[] {R.id.id_username_text, R.id.id_password_text, R.id.id_signin_btn, R.id.id_learn_register_btn}) {
            View view = login.findViewById(id);
            assertNotNull(view);
            // isShown needs the view and all of its parents to be visible, so a hidden container
            // fails the test too.
            assertTrue(view.isShown());
        }
    }
}
