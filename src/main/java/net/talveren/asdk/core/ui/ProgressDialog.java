package net.talveren.asdk.core.ui;

import android.content.Context;

/**
 * A spinner shown while the SDK waits.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    /**
     * @param title may be null
     * @param message may be null
     * @param cancelable whether Back closes it
     */
    public void init(CharSequence title, CharSequence message, boolean cancelable) {
        setTitle(title);
        setMessage(message);
        setCancelable(cancelable);
    }
}
