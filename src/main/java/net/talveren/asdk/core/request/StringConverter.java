/*
 * Decodes raw response bytes into a UTF-8 String for BaseConverter. Null input is logged and
 * yields null, while a decoding failure is logged and yields an empty string, so callers can tell
 * the two apart.
 */
package net.talveren.asdk.core.request;

import java.io.UnsupportedEncodingException;

public class StringConverter extends BaseConverter<String> {

    private static final String TAG = StringConverter.class.getSimpleName();

    @Override
    protected String byteToTarget(byte[] buffer) {

        String result = null;
        if (null == buffer) {
            RequestLogger.getInstance().e(TAG, "data is null");
        } else {
            try {
                // use UTF-8 for the encoding
                result = new String(buffer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                RequestLogger.getInstance().printStackTrace(TAG, e);
                result = "";
            }
        }

        return result;
    }
}
