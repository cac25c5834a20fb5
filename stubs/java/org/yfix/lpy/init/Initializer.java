/* STAND-IN for a third-party initializer that can't be had here; it does nothing. */
package org.yfix.lpy.init;

import android.app.Activity;

public class Initializer {
    public static void init(Activity activity) {
    }
}
