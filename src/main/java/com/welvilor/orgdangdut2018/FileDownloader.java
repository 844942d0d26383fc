/*
 * Works through HTTP downloads one at a time. Each start intent carries a uri and a target path,
 * and onHandleIntent requests the uri, checks the status and content type, copies the body to the
 * file and reports the result by broadcast. A cancel intent is handled twice: onStartCommand
 * records its uri in cancelUri at once, and the copy loop checks that field after every buffer;
 * onHandleIntent then clears the field when the cancel intent reaches the front of the queue.
 * Downloads and cancel intents share the service's single worker thread, so they are handled in
 * the order they arrive.
 */
package com.welvilor.orgdangdut2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * {@link IntentService} that downloads one uri ({@link AudioCacheService#EXTRA_URI}) over HTTP to
 * a file (TO_PATH), one download at a time, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR with the uri. A cancelled or failed download leaves no partial file.
 * The OVERWRITE extra is not read: an existing file at TO_PATH is always overwritten.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.welvilor.orgdangdut2018.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.welvilor.orgdangdut2018.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.welvilor.orgdangdut2018.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.welvilor.orgdangdut2018.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.welvilor.orgdangdut2018.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_TO_PATH = "com.welvilor.orgdangdut2018.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.welvilor.orgdangdut2018.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.welvilor.orgdangdut2018.extra.AUTOPLAY";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.welvilor.orgdangdut2018.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.welvilor.orgdangdut2018.extra.ERROR_MESSAGE";

    /**
     * Uri of the download to cancel. Set by onStartCommand on the main thread and read by the copy
     * loop on the worker, so it is volatile.
     */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here, on the calling thread, so it reaches the download already
        // running in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelUri = intent.getStringExtra(AudioCacheService.EXTRA_URI);
        }
        // The CANCEL intent still goes to onHandleIntent, after the download it cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download this cancel was meant for has ended, so a later download of the same
            // uri is not cancelled by it.
            cancelUri = null;
            return;
        }
        // Both extras must be present, because they go straight into new URL and new File.
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setInstanceFollowRedirects(true);
            // Allows 15 s to connect and 30 s between reads. A timeout arrives as an IOException
            // and so ends as an ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and follows redirects. Every final code other than
            // 200, including 204 and 206, becomes an ERROR whose message looks like "HTTP 404 Not
            // Found".
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            // E.g. a web page sent in place of the audio file is refused before anything is written.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Matches by prefix, so an entry "text/" refuses "text/html; charset=UTF-8". A
                    // response without a Content-Type header skips the check.
                    if (contentType.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType);
                    }
                }
            }
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // From this point a failure deletes the file, because FileOutputStream has already
            // truncated or created it.
            writing = true;
            // DOWNLOADING is sent once, before the first byte is written, and carries the target
            // path. No progress broadcast follows per chunk.
            Intent downloading = reply(BROADCAST_DOWNLOADING, uri);
            downloading.putExtra(EXTRA_TO_PATH, toPath);
            sendBroadcast(downloading);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 8192 bytes, so a cancel takes effect within
                    // one buffer, or only after the read timeout if the server stalls.
                    if (uri.equals(cancelUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closing in finally releases both streams when a read or write throws. An
                // IOException from close also goes to the error path.
                out.close();
                in.close();
            }
            if (cancelled) {
                // Deletion is tried before CANCELLED is sent, so the partial file is already being
                // removed when receivers see the broadcast.
                file.delete();
                sendBroadcast(reply(BROADCAST_CANCELLED, uri));
                return;
            }
            Intent downloaded = reply(BROADCAST_DOWNLOADED, uri);
            downloaded.putExtra(EXTRA_TO_PATH, toPath);
            // Copies the requester's AUTOPLAY choice, false when absent, unchanged into
            // DOWNLOADED.
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            sendBroadcast(downloaded);
        } catch (IOException e) {
            // Only a file this download began to write is deleted; a file already at the path is
            // kept when the request fails before that.
            if (writing) {
                file.delete();
            }
            Intent error = reply(BROADCAST_ERROR, uri);
            // e.toString() gives the exception class and message, for example
            // "java.io.IOException: HTTP 404 Not Found".
            error.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            sendBroadcast(error);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return after a cancel.
                connection.disconnect();
            }
        }
    }

    // Broadcast with the uri exactly as received, since AudioCacheService looks its item up by it
    private Intent reply(String action, String uri) {
        Intent intent = new Intent(action);
        // Every category of an intent must appear in a filter for it to match, so receivers must
        // list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_URI, uri);
        return intent;
    }
}
