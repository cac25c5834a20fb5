/* STAND-IN for the licence library's Obfuscator type (the licence server can't be had here). Only the type is used. */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
