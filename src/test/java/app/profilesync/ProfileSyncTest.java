/*
 * Runs the app against a profile server, whose URL comes from a system property, and against
 * Backend. One test checks that an auto-configured audio profile is posted to the server and that
 * the server's profile decides the next connection. Another checks that a saved profile is used
 * when the server has none, and a third that the reader config XML is downloaded only when the
 * server's version is newer. Each test gives the phone a new model name, so the server starts with
 * no profile for it.
 */
package app.profilesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.brirato.brirato.AppTest;
import com.brirato.brirato.R;
import com.brirato.brirato.activities.Home.AppHomeScreenActivity;
import com.brirato.brirato.swiper.SwiperAppContext;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.audio.AudioJackTest;
import app.tlv.AudioConfig;
import app.tlv.SdkTask;
import standin.AudioJackReader;
import standin.Backend;

/** Reader profiles from the profile server, and the reader config XML update. */
@Config(shadows = AudioJackReader.class)
public class ProfileSyncTest extends AppTest {
    public static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    String devices;

    @Before
    public void phone() {
        // The model is appended only after setModel below, with only spaces escaped; e.g. "Phone
        // 123" becomes "Phone%20123".
        devices = System.getProperty("brirato.devices.url") + "?manufacture=" + Build.MANUFACTURER + "&model=";
        ShadowBuild.setModel("Phone " + System.nanoTime());
        devices += Build.MODEL.replace(" ", "%20");
        AudioJackReader.plugIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void unplug() {
        if (SdkTask.reader != null) {
            SdkTask.reader.taskManager.stopTask();
            SdkTask.reader.commManager.stopReading();
        }
    }

    /**
     * Sends a GET when post is null and a POST otherwise, since writing a body switches
     * HttpURLConnection to POST. A non-200 reply comes back as its status code text, e.g. "404",
     * so the callers' contains checks just fail.
     */
    static String http(String url, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() != 200) return Integer.toString(c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void autoConfiguredProfileIsPostedAndUsedNextStart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        AppHomeScreenActivity home = login("merchant", "merchant123");
        SwiperAppContext app = (SwiperAppContext) home.getApplication();
        // no profile stored for this phone and none in the bundled XML: auto config finds one and posts it
        AudioJackTest.await(() -> app.getString(R.string.swiper_found_message).equals(app.getStatusMessage()));
        // The server is polled until its reply lists profiles, and errors count as not yet.
        AudioJackTest.await(() -> {
            try {
                return http(devices, null).contains("\"profiles\"");
            } catch (Exception e) {
                return false;
            }
        });

        // the profile server now holds another profile for this phone: the next start connects with it
        String profile = http(devices, null).replaceAll("\"rec_buff_size\":\\s*\"?\\d+\"?", "\"rec_buff_size\":48000");
        // Keeps the text between the first [ and the last ], which is the profile objects without
        // their surrounding array.
        profile = profile.substring(profile.indexOf('[') + 1, profile.lastIndexOf(']'));
        http(System.getProperty("brirato.devices.url"), "{\"manufacture\":\"" + Build.MANUFACTURER + "\",\"model\":\"" + Build.MODEL
                + "\",\"deviceProfile\":" + profile + "}");
        // The saved config string is removed so the next start cannot connect with the locally
        // stored profile and must use the server's.
        home.getSharedPreferences("Cash Practice Mobile", 0).edit().remove("swiper_config_string").commit();
        // A second home activity is run through to destroy, and the test waits for that to clear
        // SdkTask.reader before it starts again.
        Robolectric.buildActivity(AppHomeScreenActivity.class).setup().pause().stop().destroy();
        AudioJackTest.await(() -> SdkTask.reader == null);
        AppHomeScreenActivity again = Robolectric.buildActivity(AppHomeScreenActivity.class).setup().get();
        AudioJackTest.await(() -> app.getString(R.string.swiper_found_message).equals(app.getStatusMessage())
                && SdkTask.reader != null && SdkTask.reader.commManager.config != null);
        assertEquals(48000, SdkTask.reader.commManager.config.recordBufferSize);
    }

    @Test
    public void savedProfileConnectsWhenTheServerHasNone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        AudioConfig saved = new AudioConfig();
        saved.recordBufferSize = 48000;
        // Gson writes the AudioConfig under the key the app reads its saved profile from, while
        // the server has no profile for this new model.
        RuntimeEnvironment.getApplication().getSharedPreferences("Cash Practice Mobile", 0).edit()
                .putString("swiper_config_string", new Gson().toJson(saved)).commit();
        SwiperAppContext app = (SwiperAppContext) login("merchant", "merchant123").getApplication();
        AudioJackTest.await(() -> app.getString(R.string.swiper_found_message).equals(app.getStatusMessage()));
        assertEquals(48000, SdkTask.reader.commManager.config.recordBufferSize);
    }

    @Test
    public void newerConfigXmlIsDownloadedAndEqualIsNot() throws Exception {
        File local = new File(Environment.getExternalStorageDirectory(), "xml/umcfg.xml");
        Backend.setConfigVersion(5);
        AppHomeScreenActivity home = login("merchant", "merchant123");
        // The permission result is fed in directly with all three permissions granted (0 is
        // PERMISSION_GRANTED), and that starts the XML check.
        home.onRequestPermissionsResult(501, AUDIO, new int[] {0, 0, 0});
        AudioJackTest.await(() -> local.exists() && read(local).contains("<XMLVersion>5</XMLVersion>"));

        // same version on the server: the local file is kept
        Files.writeString(local.toPath(), read(local).replace("</unimagcfg>", "<!-- kept --></unimagcfg>"));
        // The file now carries a marker comment, so a rewrite from the server would drop it.
        home.onRequestPermissionsResult(501, AUDIO, new int[] {0, 0, 0});
        // Nothing signals that no download happened, so the test lets 1.5 s pass on the real
        // clock, pumping the looper, before it checks.
        long until = System.currentTimeMillis() + 1500;
        AudioJackTest.await(() -> System.currentTimeMillis() > until);
        assertTrue(read(local).contains("kept"));
        // a newer one is downloaded
        Backend.setConfigVersion(6);
        home.onRequestPermissionsResult(501, AUDIO, new int[] {0, 0, 0});
        AudioJackTest.await(() -> read(local).contains("<XMLVersion>6</XMLVersion>"));
    }

    /**
     * Any read error yields an empty string, so conditions polled before the file exists stay
     * false instead of throwing.
     */
    static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return "";
        }
    }
}
