package com.MivaZo.SmoothJazz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download finished for a cache file that is not the current one: the
 * map of AUDIO_CACHE_FILENAME, taken from AudioCacheService's caches or read from its file, gets
 * KEY downloaded at PATH and is saved to that file. It broadcasts SAVED, ERROR or, when the
 * service was stopped meanwhile, CANCELLED, echoing the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). It runs in the foreground, as AudioCacheService starts it with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.MivaZo.SmoothJazz.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.KEY");
        String path = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.readFile(this, filename)
                        : new AudioCacheMap(AudioCacheService.getCapacity(), null);
            }
            map.setFileName(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            File temp = AudioCacheSaver.writeTempFile(this, filename, map);
            if (cancelled) {
                temp.delete();
                result = "CANCELLED";
            } else if (temp.renameTo(getFileStreamPath(filename))) {
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            // The result stays ERROR.
        }

        Intent localIntent = new Intent("com.MivaZo.SmoothJazz.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
