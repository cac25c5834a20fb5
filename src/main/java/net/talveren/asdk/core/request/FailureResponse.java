package net.talveren.asdk.core.request;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * A JSON error body from the server: {"code": 401, "message": "..."}.
 */
class FailureResponse {
    /** The server no longer accepts the access token (invalid or expired). */
    static final int CODE_INVALID_TOKEN = 401;

    int code;

    /**
     * An invalid token signs the user out.
     */
    void handleError() {
        if (code == CODE_INVALID_TOKEN) {
            Injector.getInstance(IAuthorizer.class).setTokenWithSecret(null, null);
        }
    }
}
