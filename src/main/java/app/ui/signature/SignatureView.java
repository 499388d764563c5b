/*
 * Records finger strokes into one Path and redraws it after every touch, keeping a flag for
 * whether any line was drawn. getSignature then renders a view into a PNG and returns it as base64
 * text. clear resets both the path and the flag, so hasSignature reads false again.
 */
package app.ui.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * A pad the customer signs on with a finger: it records the touch strokes and draws them.
 */
public class SignatureView extends View {
    public final Path path = new Path();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean signed;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN only moves the pen to start a new stroke; MOVE and UP add segments and mark the pad
        // signed, so even a tap counts once its UP arrives. Returning true is what keeps MOVE and
        // UP events coming for the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            path.lineTo(event.getX(), event.getY());
            signed = true;
        }
        invalidate();
        return true;
    }

    /** Clears the pad. */
    public void clear() {
        path.reset();
        signed = false;
        invalidate();
    }

    public boolean hasSignature() {
        return signed;
    }

    /** The drawing as a base64 PNG, without a "data:" prefix. */
    public String getSignature(View view) {
        // Width and height are raised to at least 1 because createBitmap rejects zero sizes, which
        // a view has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 text on a single line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
