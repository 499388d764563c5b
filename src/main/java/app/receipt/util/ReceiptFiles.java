package app.receipt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class ReceiptFiles {
    public static final ReceiptFiles INSTANCE = new ReceiptFiles();

    /**
     * Converts a file into a content URI which can be shared with another application.
     * @param file the file to convert to a content URI
     * @return the content URI for the given file
     */
    public Uri toContentUri(File file, Context context) {
        FileProvider.b_2 fileProvider = (FileProvider.b_2) FileProvider.a(context.getApplicationContext(), context.getPackageName() + ".fileprovider");
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        // Find the most-specific root path.
        Map.Entry<String, File> mostSpecific = null;
        for (Map.Entry<String, File> root : fileProvider.b_4.entrySet()) {
            String rootPath = root.getValue().getPath();
            if (canonicalPath.startsWith(rootPath) && (mostSpecific == null || rootPath.length() > mostSpecific.getValue().getPath().length())) {
                mostSpecific = root;
            }
        }

        if (mostSpecific == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
        }

        // Start at first char of path under root
        int i;
        String pathName = mostSpecific.getValue().getPath();
        if (pathName.endsWith("/")) {
            i = pathName.length();
        } else {
            i = pathName.length() + 1;
        }
        String path = canonicalPath.substring(i);

        return new Uri.Builder()
                .scheme("content")
                .authority(fileProvider.a)
                .encodedPath(((Uri.encode(mostSpecific.getKey()) + '/') + Uri.encode(path, "/")))
                .build();
    }

    public File saveReceiptBitmap(Bitmap bitmap) {
        String state = Environment.getExternalStorageState();
        boolean writable = Environment.MEDIA_MOUNTED.equals(state);

        //save mode
        if (writable) {
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard, "BriraToReceipts");
            dir.mkdirs();
            if (!dir.exists()) {
                dir.mkdirs();
            } else if (dir.isDirectory()) {
                String[] childs = dir.list();
                for (int i = 0; i < childs.length; i++) {
                    new File(dir, childs[i]).delete();
                }
            }
            File saveReceipt = new File(Environment.getExternalStorageDirectory() + "/BriraToReceipts/Receipt.png");

            if (saveReceipt.exists()) {
                saveReceipt.delete();
            }
            try {
                saveReceipt.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 40, bos);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(saveReceipt);
                fos.write(bitmapdata);
                fos.close();
                return saveReceipt;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;


    }
}
