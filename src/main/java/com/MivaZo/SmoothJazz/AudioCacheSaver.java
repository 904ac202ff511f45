package com.MivaZo.SmoothJazz;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered in AudioCacheService's caches under FILENAME to the app's file of
 * that name and broadcasts SAVED, ERROR or, when the service was stopped meanwhile, CANCELLED,
 * with FILENAME. It runs in the foreground, as AudioCacheService starts it with
 * startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground save, on the channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to a temporary file next to the app's file of that name. The caller renames
     * it over that file once it is sure to keep it.
     */
    static File writeTempFile(Context context, String filename, AudioCacheMap map) throws IOException {
        File temp = context.getFileStreamPath(filename + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            map.write(out);
        } finally {
            out.close();
        }
        return temp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                File temp = writeTempFile(this, filename, map);
                if (cancelled) {
                    temp.delete();
                    result = "CANCELLED";
                } else if (temp.renameTo(getFileStreamPath(filename))) {
                    result = "SAVED";
                }
            } catch (IOException e) {
                // The result stays ERROR.
            }
        }

        Intent localIntent = new Intent("com.MivaZo.SmoothJazz.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
