package co.telrerix.serverdirect.impl;

import co.telrerix.serverdirect.ServerDirectCallback;
import co.telrerix.serverdirect.ServerDirectRequest;
import co.telrerix.serverdirect.ServerDirectResponse;
import co.telrerix.serverdirect.api.SignalConfig;
import co.telrerix.util.Clock;
import co.telrerix.util.Encoder;
import co.telrerix.util.SignalLogger;
import co.telrerix.util.UserIDChecker;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Manages the connection the server that collects the publications
 */
public class ServerConnection {
    /**
     * Creates a new ServerConnection bound to the configuration and clock
     *
     * @param config for the server connection to configure service
     * @param clock to set time used in created headers
     */
    public ServerConnection(final SignalConfig config, Clock clock) {
        this.config = config;
        this.clock = clock;
    }

    /**
     * Sends the encoded ServerDirectRequest to the configured server
     *
     * @param request to send to the server
     * @param callback to send success/failure result
     * @param retryCount specifies the number of times the request has been submitted.
     * @throws IOException failure to establish the connection
     */
    public void send(final ServerDirectRequest request, final ServerDirectCallback callback, final int retryCount) throws IOException {
        // buildConnection can throw before any callback is made. The caller has to handle that
        // exception.
        send(buildConnection(request, retryCount), request, callback);
    }

    /**
     * Sends the encoded ServerDirectRequest on the given connection
     *
     * @param connection to use to send the event
     * @param request to send to the server
     * @param callback to send success/failure result
     * @throws IOException failure to send the event
     */
    void send(final HttpURLConnection connection, final ServerDirectRequest request,
              final ServerDirectCallback callback)
            throws IOException {
        SignalLogger.df("Comm", "Sending request %s ", request);

        try {
            final Map<String, String> data = request.getData();
            // With no data nothing is written and the default GET is used. setDoOutput below turns
            // the request into a POST.
            if (data.size()==0) {
                SignalLogger.df("Comm", "Calling Signal: referer: %s, url: %s", request.getEvent(), connection.getURL());
            } else {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                final String payload = Encoder.encodeParameters(data);
                SignalLogger.df("Signal", "Calling Signal: referer: %s, url: %s, fields: %d, payload: %d", request.getEvent(), connection.getURL(), data.size(),
                        payload.length());

                connection.setDoOutput(true);
                // The length is counted in chars. It matches the bytes sent only while the payload
                // is all ASCII, since PrintWriter encodes with the platform charset.
                connection.setFixedLengthStreamingMode(payload.length());
                final BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
                final PrintWriter writer = new PrintWriter(bos);
                writer.write(payload);
                writer.flush();
                // Closing the writer closes the connection output stream; this must happen before
                // the response is read.
                writer.close();
            }

            // Both counts fall back to 0 when the header is missing or not a number.
            final ServerDirectResponse response = new ServerDirectResponseImpl(request.getId(), connection.getResponseCode(), connection.getResponseMessage(),
                    connection.getHeaderFieldInt("X-BT-Fired-Tag-Count", 0), connection.getHeaderFieldInt("X-BT-Matched-Page-Count", 0));
            callback.onComplete(response);
        } catch (Exception e) {
            SignalLogger.e("Signal", "Failed to send message", e);
            callback.onError(e, request);
        } catch (Throwable e) {
            SignalLogger.e("Signal", "Failed to send message (throwable)", e);
            callback.onError(new RuntimeException(e), request);
        } finally {
            // Runs on every path, so the connection is released even after a failure.
            connection.disconnect();
        }
    }

    /**
     * Creates the URL connection used to communicate with the Signal servers
     * @param request for which to build connection
     * @param retryCount number of retry attempts
     * @return fully constructed connection that can receive output
     * @throws IOException for problems establishing a connection
     */
    HttpURLConnection buildConnection(final ServerDirectRequest request, int retryCount) throws IOException {
        final URL url = new URL(config.getEndpoint() + "?site=" + request.getSiteId());
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("X-Device-Id", UserIDChecker.getDeviceId());
        connection.setRequestProperty("X-Device-Id-Type", UserIDChecker.getDeviceIdType().toString());
        connection.setRequestProperty("X-BT-Timestamp", Long.toString(request.getOccurred()));
        connection.setRequestProperty("Referer", request.getEvent());
        connection.setRequestProperty("User-Agent", config.getUserAgent());
        connection.setUseCaches(false);
        // Config timeouts are in seconds and converted to milliseconds, so 30 becomes 30000.
        connection.setConnectTimeout((int) (config.getSocketConnectTimeout() * 1000L));
        connection.setReadTimeout((int) (config.getSocketReadTimeout() * 1000L));
        if (retryCount > 0) {
            // Sent only on retries, in the form "count/current millis", for example "3/" followed
            // by the clock value.
            final String value = Integer.toString(retryCount) + "/" + Long.toString(clock.currentTimeMillis());
            connection.setRequestProperty("X-BT-Retry", value);
        }

        return connection;
    }

    /** Configuration for the connection. */
    private final SignalConfig config;

    /** Clock mechanism to set the time sent in the retry header. */
    private final Clock clock;
}
