package com.MivaZo.SmoothJazz;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {
    boolean isCached(String url);

    String getFilePath(String url);
}
