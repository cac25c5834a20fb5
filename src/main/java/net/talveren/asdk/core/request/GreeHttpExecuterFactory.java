package net.talveren.asdk.core.request;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one HTTP client all requests go through. Redirects are not followed: a 3xx reaches the
 * caller. Only plain http is registered (the SSL classes of httpclient clash with the copies in
 * the android jar).
 */
public class GreeHttpExecuterFactory {
    private static final HttpClient sClient;

    static {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        manager.setMaxTotal(50);
        manager.setDefaultMaxPerRoute(50);
        sClient = HttpClientBuilder.create().setConnectionManager(manager).disableRedirectHandling().build();
    }

    public static HttpClient getExecutor() {
        return sClient;
    }
}
