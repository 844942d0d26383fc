/*
 * Turns a stream URI into the status-page URL on the same host and port, fetches it with a
 * browser-like user agent and ten-second timeouts, strips the tags, and parses the comma-separated
 * line into a LoadResult. Every failure first calls a detailed listener callback, then
 * onLoadError(url, code), both on the worker thread, and the task returns null. The same listener
 * also goes to BackgroundTask through the constructor, which delivers the result. A cancellation
 * is told apart from a timeout by the exception type.
 */
package com.welvilor.orgdangdut2018;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html on the stream's host) of a live stream: listeners,
 * stream status, bitrate and the current song. Errors are reported to the listener on the worker
 * thread; the task then delivers null.
 */
class RemoteTrackInfoTask extends BackgroundTask<String> {
    /**
     * Error codes of onLoadError(url, code). -1 and -3 mean the uri has no usable 7.html; -2 and
     * -4 are passing failures.
     */
    private static final int ERROR_HTTP = -1;
    private static final int ERROR_INTERRUPTED = -2;
    private static final int ERROR_PARSE = -3;
    private static final int ERROR_EXCEPTION = -4;
    /**
     * A SHOUTcast v1 server sends the stream instead of the page to agents that are not browsers.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    private static final int TIMEOUT_MILLISECS = 10000;

    /**
     * Gets the stats result and the failures. onLoadError(url, errorCode) is called with the
     * original stream uri; the detailed callbacks say what went wrong.
     */
    interface TrackLoadListener extends TrackInfoListener {
        void onLoadError(String url, int errorCode);

        /**
         * The status page answered with this HTTP status instead of 200.
         */
        default void onLoadError(int httpStatus) {
        }

        /**
         * The page was not a 7.html status line; description is the text received.
         */
        default void onLoadError(String description) {
        }

        default void onLoadInterrupted() {
        }

        default void onLoadError(Exception e) {
        }
    }

    private final TrackLoadListener listener;

    RemoteTrackInfoTask(TrackLoadListener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uri) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // This call opens the connection, so a connect timeout or refusal throws here and is
            // handled in the catch block.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                listener.onLoadError(status);
                listener.onLoadError(uri[0], ERROR_HTTP);
                return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            // readLine drops the line breaks and nothing is put between the lines, so a status
            // line split across lines is joined back together.
            while ((line = reader.readLine()) != null) {
                page.append(line);
            }
            reader.close();
            // The body is <html>...<body>current,status,peak,max,unique,bitrate,song</body></html>.
            String text = page.toString().replaceAll("<[^>]*>", "").trim();
            LoadResult result = parse(text);
            if (result == null) {
                listener.onLoadError(text);
                listener.onLoadError(uri[0], ERROR_PARSE);
            }
            return result;
        } catch (Exception e) {
            // A timeout is an ordinary failure; other interrupted I/O comes from cancel(true).
            if (isCancelled() || e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)) {
                listener.onLoadInterrupted();
                listener.onLoadError(uri[0], ERROR_INTERRUPTED);
            } else {
                listener.onLoadError(e);
                listener.onLoadError(uri[0], ERROR_EXCEPTION);
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The values of a 7.html status line, or null if the text is not one. The song may contain
     * commas, so it takes the rest of the line.
     */
    private static LoadResult parse(String text) {
        // The limit of 7 keeps commas inside the song: "3,1,10,100,5,128,A, B" gives fields[6] =
        // "A, B". Text with fewer than six commas gives fewer than seven fields.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The song text is kept exactly as received, without trimming, unlike the numeric fields.
        result.description = fields[6];
        return result;
    }
}
