/*
 * with always makes a new loader and load stores the address. into then starts a thread that
 * downloads and decodes the image and posts the bitmap to the view's UI thread.
 */
package app.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from a web address into an ImageView off the main thread. An empty address
 * loads nothing.
 */
public class ImageLoader {
    /**
     * Starts empty, so into does nothing until load sets an address.
     */
    public String url = "";

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader get(Context context) {
        return this;
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public void into(final ImageView view) {
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                view.post(() -> view.setImageBitmap(bitmap));
            } catch (Exception e) {
                // A failed connection or read only prints the stack trace, and the view keeps its
                // current image.
                e.printStackTrace();
            }
        }).start();
    }
}
