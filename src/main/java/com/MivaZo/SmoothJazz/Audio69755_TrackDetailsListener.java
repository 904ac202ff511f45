/*
 * Closes the progress dialog, resets Audio69755's track-info fields and refills them from the item
 * and fetched details, then refreshes the views and shows the track-info dialog.
 */
package com.MivaZo.SmoothJazz;

final class Audio69755_TrackDetailsListener implements TrackDetailsListener {
    final Audio69755 audio;
    final AudioItem item;

    Audio69755_TrackDetailsListener(Audio69755 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(AudioItem details) {
        audio.removeDialog(Audio69755.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // Null details blank artist, album and year, while title and description still come from
        // the item.
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(Audio69755.DIALOG_SHOW_TRACK_INFO);
    }
}
