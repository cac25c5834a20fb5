package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.Html;
import android.util.DisplayMetrics;

/**
 * Gives the picture for an emoji id in notification text (Html.fromHtml passes the id as the img
 * source). Every emoji is drawn as the same plain dot, one line of text high.
 */
public class EmojiGetter implements Html.ImageGetter {
    private static final int EMOJI_SIZE = 16; // 16dp

    private int mSize;

    public EmojiGetter(Context context, DisplayMetrics metrics) {
        mSize = (int) (metrics.density * EMOJI_SIZE);
    }

    @Override
    public Drawable getDrawable(String source) {
        ShapeDrawable emoji = new ShapeDrawable(new OvalShape());
        emoji.getPaint().setColor(Color.rgb(255, 200, 0));
        emoji.setBounds(0, 0, mSize, mSize);
        return emoji;
    }
}
