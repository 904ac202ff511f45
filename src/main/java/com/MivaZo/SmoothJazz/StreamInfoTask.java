package com.MivaZo.SmoothJazz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTCAST status page /7.html of its server, executed
 * with the stream's address. Anything but that page fails with the address.
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        try {
            final URL stream = new URL(url);
            final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // SHOUTCAST answers other clients with the stream itself.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The page is one line.
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    return parse(reader.readLine());
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Parses the page's text, possibly wrapped in html tags:
     * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"; the
     * song title may hold commas.
     *
     * @return The status, or null when the text is not in that form.
     */
    private static StreamMetadata parse(String line) {
        if (line == null) {
            return null;
        }
        final String[] fields = line.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.setSongTitle(fields[6].trim());
        return metadata;
    }
}
