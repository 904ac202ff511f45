/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.MivaZo.SmoothJazz;

import android.widget.Toast;

final class Audio69755_TrackInfoErrorToast implements Runnable {
    final Audio69755 audio;

    Audio69755_TrackInfoErrorToast(Audio69755 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio69755.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
