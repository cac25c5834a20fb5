/* STAND-IN for the licence library's ServerManagedPolicy: the licence server can't be had here, so there is no server answer to keep. */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
