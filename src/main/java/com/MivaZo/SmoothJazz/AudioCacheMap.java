package com.MivaZo.SmoothJazz;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks, keyed by their address, oldest first. Holding more than its capacity, the
 * map drops its oldest items and deletes their files. Its methods are synchronized, as services
 * and background tasks share the map.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String from, String to, boolean wasDeleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder of the cached files: SmoothJazz in the shared music folder.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "SmoothJazz").getAbsolutePath();
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setPosition(String url, int position) {
        item(url).position = position;
    }

    public synchronized void setPosition(String url, int position, CacheItem.Status status) {
        item(url).position = position;
        setStatus(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).cached = downloaded;
    }

    /**
     * Returns a copy of the item, or CacheItem.empty() when the map does not hold the address.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        if (item == null || item.path.length() == 0) {
            return "";
        }
        return fullPath(item.path);
    }

    /**
     * The file name of the item's file, or "" when it has none.
     */
    public synchronized String getItemName(String url) {
        CacheItem item = items.get(url);
        return item != null ? new File(item.path).getName() : "";
    }

    /**
     * A file name made from the address's last path segment that no file in the directory and
     * no other item uses: "song.mp3", then "song-1.mp3", "song-2.mp3", ...
     */
    public synchronized String createFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String result = name;
        for (int i = 1; isTaken(url, result); i++) {
            result = base + "-" + i + extension;
        }
        return result;
    }

    public synchronized void setFileName(String url, String path) {
        item(url).path = path;
    }

    /**
     * Adds the other map's items that this map lacks.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied first, so the two maps are never locked together.
        Map<String, CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.position);
        }
        out.flush();
    }

    /**
     * Adds the items written by write. An unknown status throws IllegalArgumentException.
     */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.position = in.readInt();
            put(url, item);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> result = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            result.put(entry.getKey(), entry.getValue().copy());
        }
        return result;
    }

    private String fullPath(String path) {
        return new File(path).isAbsolute() ? path : new File(getDirectory(), path).getPath();
    }

    private boolean isTaken(String url, String name) {
        if (new File(getDirectory(), name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && name.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    // The item of the address, added when missing.
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    // Adds the item, then drops the oldest ones past the capacity, deleting their files.
    private void put(String url, CacheItem item) {
        items.put(url, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            if (entry.getValue().path.length() > 0) {
                File file = new File(fullPath(entry.getValue().path));
                if (file.exists()) {
                    boolean wasDeleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(entry.getKey(), file.getPath(), wasDeleted);
                    }
                }
            }
        }
    }
}
