package com.MivaZo.SmoothJazz;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Fetches a track's details in the background and reports them to a Listener. A cancelled task
 * reports nothing, as AsyncTask then calls onCancelled instead of onPostExecute.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    interface Listener {
        void onSuccess(StreamMetadata metadata);

        /**
         * @param url The address or path whose details could not be read, or null for an asset.
         */
        void onFailure(String url);
    }

    private final Listener listener;
    // Set by doInBackground to the address or path being read.
    String url;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * @return The details, or null when they could not be read.
     */
    @Override
    protected abstract StreamMetadata doInBackground(Params... params);

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onSuccess(metadata);
        } else {
            listener.onFailure(url);
        }
    }

    /**
     * Reads the title tag of the retriever's data source.
     *
     * @return The tag as the song title, or null when the track has none.
     */
    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        final StreamMetadata metadata = new StreamMetadata();
        metadata.setSongTitle(title);
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
