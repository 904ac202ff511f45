package com.MivaZo.SmoothJazz;

/**
 * Told by an AudioCacheMap of every status change of its items.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status newStatus);
}
