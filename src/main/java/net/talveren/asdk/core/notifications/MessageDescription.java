package net.talveren.asdk.core.notifications;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * What an in-game notification shows (message, icon, badge count) and what a tap on it opens.
 */
public class MessageDescription {
    private CharSequence mMessage;

    private Bitmap mBitmapIcon;

    private int mIconId;

    private int mBadge;

    private Intent mOnClickIntent;

    private int mType;

    private String mUid;

    /**
     * @param bitmapIcon shown when not null, else the drawable iconId when above 0
     * @param onClickIntent null when a tap only closes the popup
     */
    public MessageDescription(CharSequence message, Bitmap bitmapIcon, int iconId, int badge,
            Intent onClickIntent, int type, String uid) {
        mMessage = message;
        mBitmapIcon = bitmapIcon;
        mIconId = iconId;
        mBadge = badge;
        mOnClickIntent = onClickIntent;
        mType = type;
        mUid = uid;
    }

    public CharSequence getMessage() {
        return mMessage;
    }

    public Bitmap getBitmapIcon() {
        return mBitmapIcon;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getBadge() {
        return mBadge;
    }

    public Intent getOnClickIntent() {
        return mOnClickIntent;
    }

    public int getType() {
        return mType;
    }

    public String getUid() {
        return mUid;
    }
}
