/*
 * Subclasses the platform C2DM receiver without adding or overriding anything.
 */
package com.privelio.pizzaboy;

import net.talveren.asdk.api.notifications.c2dm.GreeC2DMReceiver;

public class C2DMReceiver extends GreeC2DMReceiver {
}
