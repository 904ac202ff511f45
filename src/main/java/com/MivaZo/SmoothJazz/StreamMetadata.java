package com.MivaZo.SmoothJazz;

/**
 * A track's details: the SHOUTCAST status of a live stream's server, or the tags of a file.
 */
final class StreamMetadata {
    private static final StreamMetadata NONE = new StreamMetadata();

    // From the status page /7.html; 0 for files.
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private String songTitle = "";

    /**
     * The one instance that stands for no metadata; callers compare against it.
     */
    static StreamMetadata none() {
        return NONE;
    }

    /**
     * The song playing on the stream, or the title tag of a file; never null.
     */
    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
