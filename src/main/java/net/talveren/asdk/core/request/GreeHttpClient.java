package net.talveren.asdk.core.request;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Executes a request with the shared client of GreeHttpExecuterFactory.
 */
public class GreeHttpClient {

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return GreeHttpExecuterFactory.getExecutor().execute(request);
    }
}
