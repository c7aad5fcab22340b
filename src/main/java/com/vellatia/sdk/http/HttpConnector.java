package com.vellatia.sdk.http;

import com.vellatia.sdk.config.Defaults;
import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.network.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Builds HTTP connections for the SDK and holds the core used to look up the network type.
 */
public class HttpConnector {
    /** SdkCore instance. */
    public final SdkCore core;

    /**
     * @param core SdkCore instance.
     */
    public HttpConnector(SdkCore core) {
        this.core = core;
    }

    /**
     * Opens a connection to the given url.
     *
     * @param url URL string to the connector endpoint
     * @param method String representing HTTP method.
     * @param headers Map of key, value string pairs for HTTP headers.
     * @param readTimeout Connect and read timeout in milliseconds; a negative value uses the defaults.
     * @return Instance of the {@link HttpURLConnection}.
     * @throws IOException if the connection cannot be opened.
     */
    public final HttpURLConnection openConnection(String url, String method, Map<String, String> headers,
                                                  int readTimeout) throws IOException {
        // URL object
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        // New connection
        c.setRequestMethod(method);
        // One value sets both timeouts, and a negative value picks the separate defaults instead.
        // Zero is not negative, so it passes through and means no timeout.
        c.setConnectTimeout(readTimeout < 0 ? Defaults.connectTimeout : readTimeout);
        c.setReadTimeout(readTimeout < 0 ? Defaults.readTimeout : readTimeout);
        // Settings
        c.setDefaultUseCaches(false);
        c.setAllowUserInteraction(false);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(true);
        c.setDoInput(true);
        // Request properties or HTTP headers
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Setting a key again replaces its earlier value; null or empty headers add
                // nothing.
                c.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // Nothing is sent yet; the request goes out only when the caller connects or reads from
        // it.
        return c;
    }

    public final void logSuccess(String method, String url, int responseCode, long startTime) {
        long endTime = System.currentTimeMillis();
        String networkType = NetworkUtils.getNetworkType(core);
    }

    public final void logError(String method, String url, int responseCode, long startTime, Throwable throwable) {
        long endTime = System.currentTimeMillis();
        String networkType = NetworkUtils.getNetworkType(core);
    }

    public final void logFailure(String method, String url, int responseCode, String body, long startTime) {
        long endTime = System.currentTimeMillis();
        String networkType = NetworkUtils.getNetworkType(core);
    }

    /**
     * Receives a response of an HTTP call.
     *
     * @param <T> Type of the response.
     */
    public interface ResponseCallback<T> {
        void onResponse(int statusCode, T response);
    }
}
