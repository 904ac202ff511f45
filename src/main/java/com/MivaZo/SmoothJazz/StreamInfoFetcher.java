package com.MivaZo.SmoothJazz;

/**
 * A fetcher of a live stream's status; only its Listener is used (by Audio69755_StreamInfoListener).
 */
interface StreamInfoFetcher {

    interface Listener {
        void onStreamInfo(StreamMetadata streamInfo);

        void onError(String error, int statusCode);
    }
}
