/*
 * Keeps a cached XML config file on external storage in step with a remote copy. checkForUpdate
 * downloads the file when no cache exists; otherwise it reads the cached XMLVersion on the calling
 * thread. VersionCheckTask then fetches the remote XMLVersion in the background, and onPostExecute
 * passes both to downloadIfOlder, which starts DownloadConfigTask only when the remote number is
 * higher. Both reads and the download use URL_CONFIG and the same cache path.
 */
package app.receipt.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import app.ui.main.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateChecker {

    // The setting brirato.config.url (the start and the tests) points it at another server.
    private static final String URL_CONFIG = System.getProperty("brirato.config.url", "http://config.example/umcfg.xml");

    public static UpdateChecker INSTANCE = null;

    public WeakReference<Context> contextRef;

    public void checkForUpdate(){
        // This path must match the one DownloadConfigTask writes to, or the cache is never found.
        File config_File = new File(Environment.getExternalStorageDirectory()+"/xml/umcfg.xml");
        if(!config_File.exists()) {
            new DownloadConfigTask().execute();
        } else {
            String versionStr = "";
            int version = 0;
            try {
                FileInputStream fis = new FileInputStream(config_File);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(fis, "UTF-8");
                int eventType = xpp.getEventType();
                // Stops at the first XMLVersion start tag; nextText returns its text content. If
                // no such tag exists or its text is not an integer, version stays 0, so any
                // positive remote version triggers a new download.
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = xpp.getName();
                        if (tagName.equals("XMLVersion")) {
                            versionStr = xpp.nextText();
                            break;
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLogger.log("XML Version :: " + versionStr);

            try {
                version = Integer.parseInt(versionStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The cached version is handed to the task so onPostExecute can compare it with the
            // remote one.
            new VersionCheckTask(version).execute();
        }
    }

    public final void downloadIfOlder(int currentVersion, int newVersion) {
        // Example: cached 3 and remote 5 start a download; a remote 3 or lower, or a failed remote
        // read that gives 0, does nothing.
        if(currentVersion < newVersion) {
            new DownloadConfigTask().execute();
        }
    }

    public void setContext(Context context){
        this.contextRef = new WeakReference<Context>(context);
    }

    private class VersionCheckTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Holds the cached version from the constructor; the local variable of the same name in
         * doInBackground shadows it and holds the remote value instead.
         */
        public int version;

        @Override
        public Integer doInBackground(Void... voids) {
            AppLogger.log("XML Version Check");
            String versionStr = "";
            int version = 0;
            try {
                URL xmlFile = new URL(URL_CONFIG);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(xmlFile.openConnection().getInputStream(), "UTF-8");
                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if(tagName.equals("XMLVersion")) {
                            versionStr = parser.nextText();
                            break;
                        }
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLogger.log("XML Version :: " + versionStr);

            try {
                version = Integer.parseInt(versionStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return version;
        }

        @Override
        public void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            UpdateChecker.this.downloadIfOlder(version, integer);
        }

        public VersionCheckTask(int version) {
            this.version = version;
        }
    }

    /**
     * Static, so it holds no reference to an UpdateChecker and can be started from checkForUpdate
     * or downloadIfOlder alike.
     */
    private static class DownloadConfigTask extends AsyncTask<Void, String, Boolean> {
        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                URL url = new URL(URL_CONFIG);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                File path = new File(Environment.getExternalStorageDirectory() + "/xml/");
                // mkdir creates only the final folder, so the storage root must already exist.
                if (!path.exists())
                    path.mkdir();

                File config_file = new File(path, "umcfg.xml");

                // The old copy is removed before writing so the new response body fully replaces
                // it.
                if(config_file.exists()) {
                    config_file.delete();
                }
                FileOutputStream fos = new FileOutputStream(config_file);

                InputStream is = c.getInputStream();

                byte[] buffer = new byte[1024];
                int len1 = 0;
                // Copies in 1024-byte chunks until read reports the end of the stream with -1.
                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer,0, len1);
                }
                fos.close();
                is.close();
                c.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns null, including on success.
            return null;
        }

        @Override
        public void onPostExecute(Boolean b) {
            super.onPostExecute(b);
        }
    }
}
