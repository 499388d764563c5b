/*
 * Writes a receipt Bitmap as a PNG into a fixed folder on external storage and turns files into
 * content URIs for sharing. saveReceiptBitmap gives the File that toContentUri then wraps; it
 * returns null when storage isn't mounted or writing fails.
 */
package app.receipt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ReceiptFiles {
    public static final ReceiptFiles INSTANCE = new ReceiptFiles();

    /**
     * Converts a file into a content URI which can be shared with another application.
     * @param file the file to convert to a content URI
     * @return the content URI for the given file
     */
    public Uri toContentUri(File file, Context context) {
        // getUriForFile needs a FileProvider declared with this exact authority whose paths cover
        // the file, otherwise it throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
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
                // Every entry in the folder is deleted first, so at most one receipt file is kept.
                String[] childs = dir.list();
                for (int i = 0; i < childs.length; i++) {
                    new File(dir, childs[i]).delete();
                }
            }
            // Same location as dir, resolved again from the storage root.
            File saveReceipt = new File(Environment.getExternalStorageDirectory() + "/BriraToReceipts/Receipt.png");

            if (saveReceipt.exists()) {
                saveReceipt.delete();
            }
            try {
                saveReceipt.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 40 has no effect on the output.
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
