/*
 * Runnable that swaps the getting-track-info dialog for the track info dialog, filled only from
 * the item's title and description, with artist, album, year and Shoutcast left blank.
 */
package com.MivaZo.SmoothJazz;

final class Audio69755_ShowBasicTrackInfo implements Runnable {
    final Audio69755 audio;
    final AudioItem item;

    Audio69755_ShowBasicTrackInfo(Audio69755 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio69755.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfo();
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views are filled from these fields before showingTrackInfo is set and the dialog is
        // shown.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio69755.DIALOG_SHOW_TRACK_INFO);
    }
}
