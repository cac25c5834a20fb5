package net.talveren.asdk.core.request;

/**
 * Turns a response body into the result type.
 */
public abstract class BaseConverter<T> {

    /**
     * @param buffer the body, or null when the response had none
     */
    protected abstract T byteToTarget(byte[] buffer);
}
