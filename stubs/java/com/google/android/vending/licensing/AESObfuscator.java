/* STAND-IN for the licence library's AESObfuscator: the licence server can't be had here, so nothing is ever stored to obfuscate. */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
