/*
 * Passes stream metadata fetched for one audio item to Audio69755 for display, and keeps the error
 * text in lastBadHtml when the status code is -3 or -1.
 */
package com.MivaZo.SmoothJazz;

final class Audio69755_StreamInfoListener implements StreamInfoFetcher.Listener {
    final Audio69755 audio;
    final AudioItem item;

    Audio69755_StreamInfoListener(Audio69755 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamMetadata streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String error, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            audio.lastBadHtml = error;
        }
    }
}
