/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time. Each step records its state through setStatus, which writes a volatile field and a
 * shared preferences entry that the static isLoading, isSaving and isExpanding read from other
 * components, and each outcome goes out as a local broadcast. The latest playlist sits in a static
 * field: LOAD and EXPAND replace it, EXPAND builds from it and SAVE writes it out. CANCEL is acted
 * on in onStartCommand on the main thread, before queuing, so it can stop a load or expand already
 * running.
 */
package com.MivaZo.SmoothJazz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio69755_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by each load and save; onStartCommand and onDestroy change its state from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it holds for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio69755_PlaylistManager() {
        super("Audio69755_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /// Builds an intent to indicate that this service
    /// should load a playlist from the specified file.
    /// @param context Context to use to build the intent.
    /// @param filename Path to file containing the playlist.
    static Intent buildLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the age check in loadPlaylist.
        Intent serviceIntent = new Intent("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.action.LOAD", null, context, Audio69755_PlaylistManager.class);
        serviceIntent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return serviceIntent;
    }

    // Returns null if the playlist is missing, stale, cancelled or could not be read.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before the load, so the time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null without changing the status, which is
            // still LOADING. A load queued after a CANCEL is cancelled too.
            if (!cancelled && !loader.isCancelled() && !(loader.state == Playlist.PlaylistLoader.State.FAILED)) {
                long age = now - loader.timestamp;
                // Now 10,000, a saved timestamp of 4,000 and a maximum of 5,000 give an age of
                // 6,000, so the status is STALE and null comes back; a timestamp later than now is
                // stale too.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = new Playlist(loader, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent broadcasts that it
                    // loaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // This catch must precede the IOException one, since FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // The stored string must name a PlaylistStatus constant, as valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPreferencesName() {
        return "com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty or null name is reported as ERROR_SAVING without touching
        // any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to save it; with status SAVING, onDestroy leaves this
            // loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
     * so setStatus must run before either.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sprefs = getSharedPreferences("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager", MODE_PRIVATE);
        if (sprefs != null) {
            SharedPreferences.Editor editor = sprefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onHandleIntent, so every
        // broadcast finds the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A running save is left alone; loading and expanding are cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running loader is marked cancelled; a finished one is left as it
            // is.
            if (loader != null && (loader.state == Playlist.PlaylistLoader.State.PENDING || loader.state == Playlist.PlaylistLoader.State.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING || expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILENAME");
            // One day is the fallback when the extra is absent; intents from buildLoadIntent
            // always carry 0.
            long maxAgeMillis = intent.getLongExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A playlist already handed to AudioService stays loaded even when a cancel
                // arrives after it; otherwise a cancel reports CANCELLED_LOADING.
                if (playlist == null && (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    i.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setAction("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING left by a failed load.
                    i.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
        } else if ("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand != null) {
                String origPlaylistId = playlistToExpand.id;
                // A missing resource id reads as 0, which getStringArray rejects with
                // Resources.NotFoundException, so the intent needs all four ids.
                int filesResId = intent.getIntExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILENAME");
                // Only an empty string blocks saving here; a null filename with the flag set
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist playlist = null;
                // A cancelled expand is reported once, below.
                if (cancelled) {
                    playlist = null;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.source);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the source playlist's metadata, options,
                        // settings and extras.
                        expander.metadata = playlistToExpand.metadata;
                        expander.options = playlistToExpand.options;
                        expander.settings = playlistToExpand.settings;
                        expander.extras = playlistToExpand.extras;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // The check runs after building, so a cancel that lands while tracks are added
                // discards the built playlist.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, whose id the broadcast below
                    // carries.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent i = new Intent();
                    i.setAction("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(i);
                    if (saveAfterExpanding) {
                        // The save follows the expanded broadcast, so status moves from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILENAME");
            // Saves the static playlist; with none loaded or expanded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if ("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.action.CANCEL".equals(action)) {
        }
    }

    /**
     * Runs on the main thread for every start request; a CANCEL stops the service, yet the intent
     * still goes to super, which queues it for onHandleIntent, where it does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
