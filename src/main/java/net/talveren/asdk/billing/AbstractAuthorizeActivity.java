package net.talveren.asdk.billing;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the billing activities: setup() checks how the activity was launched and prepares it,
 * and only when it succeeds does start() show the activity's content.
 */
public abstract class AbstractAuthorizeActivity extends Activity {

    protected GreeBilling mGreeBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (setup()) {
            start();
        }
    }

    /**
     * @return false when the activity can't go on (it has told the user why)
     */
    protected abstract boolean setup();

    protected abstract void start();
}
