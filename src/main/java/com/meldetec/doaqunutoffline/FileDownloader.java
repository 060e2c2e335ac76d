package com.meldetec.doaqunutoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one url to a file per start request, one at a time on the IntentService worker thread,
 * and reports through broadcasts: DOWNLOADING before the transfer, then DOWNLOADED, CANCELLED or
 * ERROR. The data goes to a ".part" file that is renamed to the target only when complete, so a
 * file at the target path is always whole.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.meldetec.doaqunutoffline.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.meldetec.doaqunutoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.meldetec.doaqunutoffline.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.meldetec.doaqunutoffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.meldetec.doaqunutoffline.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.meldetec.doaqunutoffline.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.meldetec.doaqunutoffline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.meldetec.doaqunutoffline.extra.ERROR_MESSAGE";

    public static final String BROADCAST_DOWNLOADING = "com.meldetec.doaqunutoffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.meldetec.doaqunutoffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.meldetec.doaqunutoffline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.meldetec.doaqunutoffline.FileDownloader.broadcast.ERROR";

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Set on the worker thread while a download runs; onStartCommand reads them on the main
     * thread to flag a cancel the copy loop sees between reads.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is handled here on the main thread, since queued for the worker it would only run
     * after the download it should stop. It cancels only the download of its FROM_URI under way.
     * It is still passed on, so the IntentService counts its start id when stopping itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && fromUri.equals(downloadingUri))
                cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> refusedTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(fromUri, "No url or target path to download");
            return;
        }

        File file = new File(toPath);
        // Without OVERWRITE a whole file already at the target counts as the download.
        if (!overwrite && file.exists()) {
            broadcastDownloaded(fromUri, toPath, autoPlay);
            return;
        }

        downloadingUri = fromUri;
        cancelled = false;
        try {
            download(fromUri, file, accept, refusedTypes, autoPlay);
        } finally {
            downloadingUri = null;
        }
    }

    private void download(String fromUri, File file, String accept, ArrayList<String> refusedTypes, boolean autoPlay) {
        String toPath = file.getPath();
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String error = null;
        boolean done = false;

        broadcast(BROADCAST_DOWNLOADING, fromUri, toPath);
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            String mimeType = mimeTypeOf(connection.getContentType());
            if (code < 200 || code >= 300) {
                error = "Download of " + fromUri + " failed: HTTP " + code;
            } else if (refusedTypes != null && containsIgnoreCase(refusedTypes, mimeType)) {
                error = "Download of " + fromUri + " refused: content type " + mimeType;
            } else {
                in = connection.getInputStream();
                out = new FileOutputStream(partFile);
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.close();
                out = null;
                if (!cancelled) {
                    // rename replaces a file left at the target, as OVERWRITE asks
                    if (partFile.renameTo(file))
                        done = true;
                    else
                        error = "Unable to write " + toPath;
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a url whose connection is not HTTP (ClassCastException).
            error = "Download of " + fromUri + " failed: " + e;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null)
                connection.disconnect();
            if (!done)
                partFile.delete();
        }

        if (done)
            broadcastDownloaded(fromUri, toPath, autoPlay);
        else if (cancelled)
            broadcast(BROADCAST_CANCELLED, fromUri, toPath);
        else
            broadcastError(fromUri, error);
    }

    // The type without parameters such as "; charset=utf-8", lower case; empty when absent
    private static String mimeTypeOf(String contentType) {
        if (contentType == null)
            return "";
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        return contentType.trim().toLowerCase(Locale.US);
    }

    private static boolean containsIgnoreCase(ArrayList<String> list, String value) {
        for (String s : list) {
            if (s != null && s.trim().equalsIgnoreCase(value))
                return true;
        }
        return false;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with a stream that fails to close
            }
        }
    }

    // A broadcast of the action about fromUri; the callers add their own extras.
    private static Intent broadcastIntent(String action, String fromUri) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }

    private void broadcast(String action, String fromUri, String toPath) {
        sendBroadcast(broadcastIntent(action, fromUri).putExtra(EXTRA_TO_PATH, toPath));
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        sendBroadcast(broadcastIntent(BROADCAST_DOWNLOADED, fromUri).putExtra(EXTRA_TO_PATH, toPath)
                .putExtra(EXTRA_AUTOPLAY, autoPlay));
    }

    private void broadcastError(String fromUri, String message) {
        sendBroadcast(broadcastIntent(BROADCAST_ERROR, fromUri).putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
