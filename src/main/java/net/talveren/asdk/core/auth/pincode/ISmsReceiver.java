package net.talveren.asdk.core.auth.pincode;

import android.content.IntentFilter;

/**
 * Reads the PIN code from an incoming SMS of the platform.
 */
public interface ISmsReceiver {
    public void setListener(SmsReceiver.SmsListener listener);

    /** The filter to register the receiver with. */
    public IntentFilter getIntentFilter();
}
