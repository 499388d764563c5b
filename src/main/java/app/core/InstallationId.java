/*
 * Gives each app install a stable random id. The first call writes a UUID string to a file in the
 * app's files directory, then reads the file back and caches the text in a static field. Calls to
 * getInstallationId are synchronized, so two threads cannot both create the file.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

    public static String installationId;

    // Returns a random id persisted in the app's files dir, or "" if it cannot be read or written
    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {

            File installation = new File(context.getFilesDir(), "INSTALLATION");

            try {
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes());
                    out.close();
                }
                installationId = readInstallationId(installation);
            } catch (Exception e) {
                return "";
            }

        }
        return installationId;
    }

    public static String readInstallationId(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file in one go. A UUID string is 36 bytes, which fits the int cast.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }
}
