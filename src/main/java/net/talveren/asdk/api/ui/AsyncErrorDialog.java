package net.talveren.asdk.api.ui;

import net.talveren.asdk.core.RR;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

/**
 * The error dialog shown when a call to the server fails. Its callers build it from the
 * application context, which has no window of its own, so it opens as a system alert window
 * (permission SYSTEM_ALERT_WINDOW) over whatever is on screen. OK dismisses it.
 */
public class AsyncErrorDialog extends AlertDialog {

    public AsyncErrorDialog(Context context) {
        super(context);
        setTitle(RR.string("gree_async_error_title"));
        setMessage(context.getString(RR.string("gree_async_error_message")));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }
}
