package com.MivaZo.SmoothJazz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME from the app's files into a map, registers the map in
 * AudioCacheService's caches under that name and broadcasts LOADED, FILE_NOT_FOUND, ERROR or,
 * when the service was stopped meanwhile, CANCELLED. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FILENAME");
        String result;
        if (filename == null || filename.length() == 0 || !getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = readFile(this, filename);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        Intent localIntent = new Intent("com.MivaZo.SmoothJazz.AudioCacheLoader.broadcast." + result);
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
