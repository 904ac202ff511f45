package com.MivaZo.SmoothJazz;

/**
 * One entry of an AudioCacheMap: whether the track's file is cached, its status, the stored path
 * of its file (relative to the map's directory, or absolute) and the last play position.
 */
public class CacheItem {
    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

    public boolean cached;
    public Status status = Status.NONE;
    public String path = "";
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.status = status;
        item.path = path;
        item.position = position;
        return item;
    }
}
