/* STAND-IN for the licence library's Policy type (the licence server can't be had here). Only the type is used. */
package com.google.android.vending.licensing;

public interface Policy {
}
