/*
 * Downloads one URI per queued intent and reports each stage by local broadcast: DOWNLOADING, then
 * PROGRESS updates, then DOWNLOADED or ERROR. A non-2xx response or a MIME type listed in
 * UNACCEPTABLE_MIME_TYPES ends with ERROR before the target file is opened. An IO failure part way
 * through deletes the file. Every broadcast is built by answer(), which copies the request's
 * extras onto it, and ERROR adds ERROR_MESSAGE while PROGRESS adds the byte counts.
 */
package com.rennelin.tembangkenanganmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time on its worker thread. Each answer
 * carries the request's extras, so the cache file name and the autoplay request travel on.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.rennelin.tembangkenanganmp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.rennelin.tembangkenanganmp3.extra.";
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, an existing file answers DOWNLOADED at once, with no DOWNLOADING or
        // PROGRESS and no check of its size.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            answer("DOWNLOADED", intent);
            return;
        }
        answer("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            // The Accept header is set only when the request supplies one. getResponseCode() below
            // sends the request, so headers must be set before it.
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 206 pass, while 304 or 404 give
            // ERROR with the code and message.
            if (code / 100 != 2) {
                answerError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg". A
            // missing Content-Type becomes "", which is rejected only if the list contains "".
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                answerError(intent, "Unacceptable content type " + mimeType);
                return;
            }
            // getContentLength() is -1 when the server does not give a length. copy() passes it on
            // unchanged until its final update.
            copy(connection.getInputStream(), file, connection.getContentLength(), intent);
            answer("DOWNLOADED", intent);
        } catch (IOException e) {
            // A partial file is not left behind.
            file.delete();
            // e.toString() gives the exception class name followed by its message.
            answerError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * PROGRESS is sent at most every PROGRESS_INTERVAL_MILLISECS, and once more at the end.
     */
    private void copy(final InputStream in, final File file, final long totalBytes, final Intent request) throws IOException {
        // lastProgressTime starts at 0, so the first chunk sends PROGRESS as soon as uptime is
        // past 500 ms.
        long progressBytes = 0;
        long lastProgressTime = 0;
        // The try block also closes the connection's input stream, even when writing fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            for (int count; (count = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = SystemClock.uptimeMillis();
                // Example: chunks at 1000, 1300 and 1600 ms uptime send PROGRESS at 1000 and 1600;
                // at 1300 only 300 ms have passed since the last one.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                    lastProgressTime = now;
                    answerProgress(request, progressBytes, totalBytes);
                }
            }
        }
        // The final PROGRESS goes out after the file is closed. When the length was unknown, the
        // total is set to the bytes read, so progress equals total.
        answerProgress(request, progressBytes, (totalBytes > 0) ? totalBytes : progressBytes);
    }

    private void answerProgress(final Intent request, final long progressBytes, final long totalBytes) {
        // The copy constructor clones the request, so the added extras leave the original intent
        // untouched.
        Intent intent = new Intent(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        answer("PROGRESS", intent);
    }

    private void answerError(final Intent request, final String message) {
        Intent intent = new Intent(request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        answer("ERROR", intent);
    }

    private void answer(final String name, final Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies extras only, so the broadcast's action is always the prefix plus name
        // and the request's own action is not carried.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
