package net.talveren.asdk.core.notifications.ui;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * One cell of the notification list: its type, and what the cell shows.
 */
public class NotificationData implements Comparable<NotificationData> {
    public int cellType;

    /** The rounded icon, or the placeholder. */
    public Bitmap image;

    /** The feed entry of a normal cell. */
    public JSONObject json;

    /** The stored time of a row read from storage, epoch milliseconds as text. */
    public String date;

    /** The text of a separator or see-all cell. */
    public CharSequence text;

    /** The feed offset an autopagerize cell loads from. */
    public int offset;

    /** Newest first, the order rows are read in. */
    @Override
    public int compareTo(NotificationData another) {
        return Long.compare(Long.parseLong(another.date), Long.parseLong(date));
    }
}
