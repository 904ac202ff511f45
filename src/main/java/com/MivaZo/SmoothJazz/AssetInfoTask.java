package com.MivaZo.SmoothJazz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, executed with the asset's AssetFileDescriptor, which it
 * closes when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // not a media file the retriever can read
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
