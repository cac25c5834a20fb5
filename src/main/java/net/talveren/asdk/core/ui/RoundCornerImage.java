package net.talveren.asdk.core.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * A copy of a bitmap with its corners rounded off, for notification icons.
 */
public class RoundCornerImage {
    /** Corner radius as a part of the shorter side. */
    private static final float CORNER_RATIO = 0.15f;

    private Bitmap mBitmap;

    public RoundCornerImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * @return the rounded copy; null when there is no bitmap (a download that could not be
     *         decoded hands over null)
     */
    public Bitmap getRoundedBitmap() {
        if (mBitmap == null) {
            return null;
        }
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = Math.min(width, height) * CORNER_RATIO;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        // Only the pixels inside the rounded rectangle take the picture.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mBitmap, 0, 0, paint);
        return output;
    }
}
