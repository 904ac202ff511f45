/*
 * Downloads a file from an address to a local path as a started service. Each start intent becomes
 * a Download that is added to the list and run on a single background thread, one at a time and in
 * arrival order. CANCEL, handled on the main thread, only sets a volatile flag on the matching
 * downloads, and the worker checks that flag before it connects and before each buffer read. The
 * service stops itself once the main thread has removed the last finished download from the list.
 */
package com.MivaZo.SmoothJazz;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time on a background thread, so that the
 * CANCEL action, handled on the main thread, can stop the downloads of its FROM_URI. Every
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) echoes the request's extras.
 */
public class FileDownloader extends Service {
    /**
     * Sends at most one PROGRESS broadcast every 250 ms while bytes arrive, plus one final
     * PROGRESS when a download completes.
     */
    private static final long PROGRESS_INTERVAL = 250;
    /**
     * A single thread runs the downloads, so a queued download waits for all the ones before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // The downloads queued or running, removed on the main thread once finished.
    private final List<Download> downloads = new CopyOnWriteArrayList<Download>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    // Stopping with the latest start id keeps the service running when a newer start came in.
    private int lastStartId;

    /**
     * cancelled is volatile because the main thread sets it while the worker thread reads it.
     */
    private static final class Download {
        final Intent request;
        final String from;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.from = request.getStringExtra("com.MivaZo.SmoothJazz.extra.FROM_URI");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including a CANCEL, becomes the id that a later stopSelf uses.
        lastStartId = startId;
        if ("com.MivaZo.SmoothJazz.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FROM_URI");
            // Every queued or running download from the same address is cancelled, and a CANCEL
            // without FROM_URI matches none.
            for (Download download : downloads) {
                if (download.from != null && download.from.equals(from)) {
                    download.cancelled = true;
                }
            }
            // A cancel that arrives with nothing listed stops the service at once.
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }

        final Download download = new Download(intent);
        downloads.add(download);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(download);
                // Removal is posted to the main thread, so the list shrinks on the same thread
                // that handles cancels.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloads.remove(download);
                        if (downloads.isEmpty()) {
                            // For example, after starts 1 and 2, finishing download 1 leaves
                            // download 2 listed, so this is skipped. The stop happens only after
                            // download 2, using id 2.
                            stopSelf(lastStartId);
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Running downloads stop at their next read. shutdown still lets queued tasks run, and
        // each of them sees its flag and reports CANCELLED.
        for (Download download : downloads) {
            download.cancelled = true;
        }
        executor.shutdown();
        super.onDestroy();
    }

    private void download(Download download) {
        // A download cancelled while still queued reports CANCELLED without opening a connection.
        if (download.cancelled) {
            broadcast("CANCELLED", download.request);
            return;
        }
        File file = new File(download.request.getStringExtra("com.MivaZo.SmoothJazz.extra.TO_PATH"));
        broadcast("DOWNLOADING", download.request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.from).openConnection();
            String accept = download.request.getStringExtra("com.MivaZo.SmoothJazz.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside the 2xx range is an error, for example 404, because 404/100 is 4.
            // Nothing is written to the file in that case.
            if (code / 100 != 2) {
                broadcastError(download.request, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            // The MIME type is the Content-Type without its parameters, such as "; charset=UTF-8".
            String type = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", and a missing header
            // gives an empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = download.request.getStringArrayListExtra("com.MivaZo.SmoothJazz.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(download.request, getString(R.string.download_unacceptable_type, mimeType));
                return;
            }

            // -1 when the server sends no length.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel takes effect within one
                // 8192-byte buffer.
                while (!download.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(download.request, done, total);
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws.
                out.close();
                in.close();
            }

            if (download.cancelled) {
                // A cancelled download deletes its partly written file.
                file.delete();
                broadcast("CANCELLED", download.request);
            } else {
                broadcastProgress(download.request, done, total);
                broadcast("DOWNLOADED", download.request);
            }
        } catch (IOException e) {
            // Any I/O failure removes whatever part of the file was written and sends the
            // exception's message as the error.
            file.delete();
            broadcastError(download.request, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(String result, Intent request) {
        Intent localIntent = new Intent("com.MivaZo.SmoothJazz.FileDownloader.broadcast." + result);
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Every broadcast copies all of the request's extras, including its FROM_URI and TO_PATH.
        localIntent.putExtras(request);
        return localIntent;
    }

    private void broadcast(String result, Intent request) {
        broadcastManager.sendBroadcast(broadcastIntent(result, request));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent localIntent = broadcastIntent("PROGRESS", request);
        // Receivers get both the running count and the total as long extras.
        localIntent.putExtra("com.MivaZo.SmoothJazz.extra.PROGRESS_BYTES", done);
        localIntent.putExtra("com.MivaZo.SmoothJazz.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(Intent request, String message) {
        Intent localIntent = broadcastIntent("ERROR", request);
        localIntent.putExtra("com.MivaZo.SmoothJazz.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(localIntent);
    }
}
