package com.MivaZo.SmoothJazz;

/**
 * Receives a track's details (artist, album, year); null when there are none.
 */
interface TrackDetailsListener {
    void onTrackDetails(AudioItem details);
}
