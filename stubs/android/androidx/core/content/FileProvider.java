// Stand-in for androidx.core.content.FileProvider: a ContentProvider that serves files under the app's
// files dir ("files"), cache dir ("cache") and external storage ("external") as
// content://<authority>/<root>/<path>. FileProvider.a(Context, authority) is the obfuscated
// getPathStrategy; its b_2 (SimplePathStrategy) holds the authority (a) and the roots (b_4) that
// app.receipt.util.ReceiptFiles reads to build the Uri.
// Manifest: <provider android:name="androidx.core.content.FileProvider"
//   android:authorities="${packageName}.fileprovider" android:exported="false" android:grantUriPermissions="true"/>
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class FileProvider extends ContentProvider {

    /** getPathStrategy(Context, String) */
    public static b_2 a(Context context, String authority) {
        return new b_2(context, authority);
    }

    /** SimplePathStrategy: authority and named roots, each a canonical directory. */
    public static class b_2 {
        public final String a;
        public final HashMap<String, File> b_4 = new HashMap<>();

        b_2(Context context, String authority) {
            a = authority;
            addRoot("files", context.getFilesDir());
            addRoot("cache", context.getCacheDir());
            addRoot("external", Environment.getExternalStorageDirectory());
        }

        private void addRoot(String name, File root) {
            try {
                b_4.put(name, root.getCanonicalFile());
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + root, e);
            }
        }

        /** getFileForUri: the file a content Uri made by ReceiptFiles.toContentUri names. */
        File file(Uri uri) {
            String path = uri.getEncodedPath();
            int splitIndex = path.indexOf('/', 1);
            String tag = Uri.decode(path.substring(1, splitIndex));
            path = Uri.decode(path.substring(splitIndex + 1));
            File root = b_4.get(tag);
            if (root == null) {
                throw new IllegalArgumentException("Unable to find configured root for " + uri);
            }
            File file;
            try {
                file = new File(root, path).getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + path);
            }
            if (!file.getPath().startsWith(root.getPath())) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return file;
        }
    }

    private File file(Uri uri) {
        return a(getContext(), uri.getAuthority()).file(uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = file(uri);
        int dot = file.getName().lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(dot + 1));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return file(uri).delete() ? 1 : 0;
    }
}
