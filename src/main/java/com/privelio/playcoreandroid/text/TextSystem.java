/*
 * Renders a string into a bitmap. load must run first to build the one shared Paint: black,
 * anti-aliased and monospace at text size 12. getTextBitmap then draws with that Paint onto a new
 * 16-pixel-high bitmap that is as wide as the measured text.
 */
package com.privelio.playcoreandroid.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class TextSystem {
    private static Paint paint;
    public static void load()
    {
        paint=new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(12);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.MONOSPACE);
    }
    public static Bitmap getTextBitmap(String text)
    {
        int textWidth;
        // At least one pixel wide: createBitmap rejects width 0 (empty text).
        textWidth=Math.max(1,(int)Math.ceil(paint.measureText(text)));
        // A measured width of 30.2 becomes 31 pixels, so the last glyph is not clipped.
        Bitmap bitmap= Bitmap.createBitmap(textWidth,16, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        // A baseline at y=12 keeps size-12 glyphs inside the 16-pixel height and leaves the rows
        // below it for descenders.
        canvas.drawText(text,0,12,paint);
        return bitmap;
    }
}
