package com.MivaZo.SmoothJazz;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track file, executed with its path or address.
 */
final class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) takes a path, a file: URI or a remote address.
            retriever.setDataSource(url);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // missing or not a media file the retriever can read
            return null;
        } finally {
            release(retriever);
        }
    }
}
