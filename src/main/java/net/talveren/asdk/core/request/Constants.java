package net.talveren.asdk.core.request;

public class Constants {

    /** How a request is signed: not at all, with the consumer only, or with the user's token too. */
    public enum OAUTH_TYPE {
        NONE,
        _2LEGGED,
        _3LEGGED
    }
}
