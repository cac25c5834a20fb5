package net.talveren.asdk.core.auth.pincode;

/**
 * Sign-in by a PIN code sent to a phone. Mode 1 means upgrade, mode 2 reauthorize, any other
 * value register.
 */
public interface IPinCode {
    public void requestSMS(String userId, String countryCode, String telNo, int year, int month, int day, int mode,
            Pincode.RequestListener listener);

    public void requestIVR(String userId, String countryCode, String telNo, int year, int month, int day, int mode,
            Pincode.RequestListener listener);

    public void commit(String userId, String countryCode, String telNo, String pinCode, String nickname,
            int year, int month, int day, int mode, Pincode.CommitListener listener);
}
