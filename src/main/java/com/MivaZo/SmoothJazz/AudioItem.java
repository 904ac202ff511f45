package com.MivaZo.SmoothJazz;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. It travels in intents and in the saved instance state.
 */
public class AudioItem implements Parcelable {
    /**
     * The track kinds named in the Audio69755_track_types array.
     */
    public enum Type {
        AUDIO,     // "audio": an asset, a file or a remote file
        STREAM,    // "stream": a live stream
        PLAYLIST;  // "playlist": a remote M3U or PLS playlist, resolved by expansion

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // Throws IllegalArgumentException for a name that is not a track type.
        public static Type fromString(String value) {
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        final String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    /**
     * The uri has no scheme and is not an absolute path, so it names a file in the app's assets
     * under the playlist's folder.
     */
    public boolean isAsset() {
        return uri != null && !uri.startsWith("/") && Uri.parse(uri).getScheme() == null;
    }

    public boolean isDownloadable() {
        return isUriShareable() && (type == null || !type.isLiveStream());
    }

    public boolean isUriShareable() {
        if (uri == null) {
            return false;
        }
        final String scheme = Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The form in which two uris are compared: surrounding blanks and a trailing '/' are
     * dropped. Callers still compare ignoring case.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when both exist, have the same title and their normalized
     * uris match ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return Objects.equals(a.title, b.title)
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(uri, other.uri)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, uri, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
