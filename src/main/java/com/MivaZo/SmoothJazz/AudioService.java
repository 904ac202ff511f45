/*
 * Runs audio playback as a started and bound service. onStartCommand turns the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT intents into calls on one MediaPlayer at a time, and that player's
 * asynchronous prepared, completion and error callbacks move the State between Stopped, Preparing,
 * Playing and Paused. The playlist supplies the current track and decides which track follows.
 * setState copies each change into the playlist and sends a STATE_CHANGED local broadcast. A PLAY
 * for a playlist that is not yet held records the id and index and fires a load PendingIntent; the
 * loaded playlist later reaches the static instance through handOver, which posts the work onto
 * the main thread.
 */
package com.MivaZo.SmoothJazz;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it and send it the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions; it reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Preparing covers the wait between prepareAsync and onPrepared. Seeking, position and
     * duration reach the player only in Playing and Paused.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Screens put these action strings into the intents that start the service, and the getters
     * below hand them out.
     */
    private static final String ACTION_PLAY = "com.MivaZo.SmoothJazz.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.MivaZo.SmoothJazz.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.MivaZo.SmoothJazz.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.MivaZo.SmoothJazz.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.MivaZo.SmoothJazz.audio.action.NEXT";
    /**
     * EXTRA_PLAYER_TYPE is read from every start intent and echoed in each STATE_CHANGED
     * broadcast; the other three extras belong to PLAY.
     */
    private static final String EXTRA_TRACK_INDEX = "com.MivaZo.SmoothJazz.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.MivaZo.SmoothJazz.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.MivaZo.SmoothJazz.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.MivaZo.SmoothJazz.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Each broadcast action is this prefix plus a name such as STATE_CHANGED or ERROR, built by
     * newBroadcast.
     */
    private static final String BROADCAST_PREFIX = "com.MivaZo.SmoothJazz.broadcast.";
    /**
     * A failing track is tried again this many times before the service stops with an error.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running service, cleared in onDestroy. The playlist manager hands it the playlists it
     * loads or expands.
     */
    private static AudioService instance;

    /**
     * Counts the retries that playFailed makes; in this class it is set back to 0 only when
     * handOver starts a handed-over playlist.
     */
    public int retryCount;
    /**
     * Tied to the main looper so that handOver can move work from the playlist manager's worker
     * thread onto the main thread, where the player is driven.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The track held by the player, null while stopped.
     */
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Set to true only when a transient focus loss pauses a playing track. An explicit pause or
     * stop, or a lasting loss, clears it.
     */
    private boolean autoResume;
    /**
     * Keeps the value from the last start intent that carried the extra, and an intent without the
     * extra leaves it unchanged.
     */
    private int playerType;
    // a PLAY that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 means the PLAY named no track, so the playlist's own current track is the one that plays.
     */
    private int pendingTrackIndex = -1;

    /**
     * onPlaylistLoaded and onPlaylistExpanded both do the same thing: they hand the playlist over,
     * and it is used only if a PLAY is waiting for it.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        // Nothing happens when no service is running or the playlist is null.
        if (service == null || newPlaylist == null) {
            return;
        }
        // The playlist manager calls from its worker thread; the player runs on the main thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The service takes only the playlist whose id a PLAY is waiting for. Any other
                // playlist is ignored, and so is one that arrives after the wait was cleared.
                if (service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(newPlaylist.id)) {
                    // The index is copied first because both pending fields are cleared before
                    // playback starts.
                    final int trackIndex = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.setPlaylist(newPlaylist);
                    service.retryCount = 0;
                    // For example, a pending index of 2 plays index 2 if it is valid. With -1 the
                    // playlist's current track plays, and nothing plays if the playlist has none.
                    if (trackIndex >= 0) {
                        service.play(trackIndex);
                    } else {
                        service.playCurrent();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both must exist before any command is handled, because every state change broadcasts and
        // playCurrent requests audio focus.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // the channel of the notification that startForeground shows
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // The instance is published last, so handOver only ever reaches a service whose
        // broadcaster and audio manager are already set.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is done and the service asks not to be
        // restarted.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A playlist id that differs from the held one, or any id when no playlist is held,
            // defers the play. The same id, or no id at all, acts on the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // ask for the playlist and play once onPlaylistLoaded or onPlaylistExpanded
                // hands it over
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                // Without a load intent, the play stays pending until a playlist with that id is
                // handed over by some other route.
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent will never bring the playlist, so the pending
                        // play is dropped.
                        pendingPlaylistId = null;
                        pendingTrackIndex = -1;
                    }
                }
            } else if (trackIndex >= 0) {
                // the track the player holds resumes instead of starting over
                if (state != State.Stopped && playlist != null
                        && AudioItem.isSameTrack(currentItem, playlist.getItem(trackIndex))) {
                    resume();
                } else {
                    play(trackIndex);
                }
            } else if (state == State.Paused) {
                resume();
            } else if (state == State.Stopped) {
                // with no track chosen yet, the first one in play order starts
                if (playlist != null && playlist.getCurrentItem() == null) {
                    // The result of next is not checked, because playCurrent simply returns if
                    // there is still no current item.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                playCurrent();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // An explicit pause or stop cancels any automatic resume that a focus loss had set up.
            autoResume = false;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            autoResume = false;
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The track changes only when previous() reports a move; when it returns false,
            // playback stays as it is.
            if (playlist != null && playlist.previous()) {
                trackMoved();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                trackMoved();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player and audio focus are released whatever the state, because the service is going
        // away.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        // The field is cleared only if it still points to this service, so a newer instance stays
        // registered.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Screens read the private action constants through these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether playback that the service paused by itself (on a transient loss of audio focus)
     * resumes by itself when the focus comes back.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Falls back to the no-track string when there is no item or the item has no title.
     */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public void seekTo(int position) {
        // Seeking is ignored while Stopped or Preparing. Otherwise the player seeks and the new
        // position is broadcast in POSITION_CHANGED.
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(position);
            final Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra("com.MivaZo.SmoothJazz.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * @return The playing position in milliseconds, or -1 when there is none.
     */
    public int getPosition() {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * @return The track's length in milliseconds, or -1 when there is none.
     */
    public int getDuration() {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            return player.getDuration();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the repeat mode is dropped, and the getters below then report OFF and
        // SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that playCurrent has already replaced is ignored, and so is one
        // that arrives after a stop, because player no longer matches mp.
        if (mp == player && state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // the playlist's repeat and shuffle modes decide what follows
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The failing track is retried. Returning true marks the error as handled, so MediaPlayer
        // does not also call onCompletion.
        playFailed();
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // A short loss, including one that allows ducking, pauses playback and marks the pause
            // as the service's own so that AUDIOFOCUS_GAIN restarts it.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == State.Playing) {
                    pause();
                    autoResume = true;
                }
                break;
            // A lasting loss pauses without auto-resume, and a track that is still Preparing stops
            // instead.
            case AudioManager.AUDIOFOCUS_LOSS:
                autoResume = false;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Gain restarts only a pause that the service made by itself.
                if (autoResume) {
                    autoResume = false;
                    resume();
                }
                break;
        }
    }

    /**
     * The playlist's current track moved: play it, unless stopped, where only the state is sent
     * again so screens redraw their track lists.
     */
    private void trackMoved() {
        if (state == State.Stopped) {
            setState(State.Stopped);
        } else {
            playCurrent();
        }
    }

    private void play(int trackIndex) {
        // An invalid index is ignored and leaves playback as it is.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
            playCurrent();
        }
    }

    /**
     * Start the playlist's current track: from the assets under the playlist's folder, from a
     * file or from its address.
     */
    private void playCurrent() {
        final AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            return;
        }
        // The previous player is released first, so at most one MediaPlayer is held and callbacks
        // from the old one no longer match player.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The listeners are attached before prepareAsync, so neither onPrepared nor onError can be
        // missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // State, notification and track broadcasts are updated before the data source is set, so a
        // failure below goes through playFailed from the Preparing state.
        setState(State.Preparing);
        startForeground();
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        final Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.MivaZo.SmoothJazz.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        try {
            if (item.isAsset()) {
                // Asset tracks are opened as folder, a slash, then uri inside the app's assets;
                // for example, folder "jazz" and uri "a.mp3" open "jazz/a.mp3". The descriptor's
                // offset and length mark the track inside the packaged file.
                final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation ends later in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            playFailed();
        }
    }

    /**
     * Try the current track again while retryCount allows, else stop and report the error.
     */
    private void playFailed() {
        // With MAX_RETRIES at 3, a track that keeps failing from retryCount 0 is tried four times:
        // the first try plus three retries, before the ERROR broadcast.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
        } else {
            // The title is read before stop, because stop clears currentItem and would leave only
            // the no-track text.
            final String title = getNowPlayingText();
            stop();
            final Intent intent = newBroadcast("ERROR");
            intent.putExtra("com.MivaZo.SmoothJazz.extra.ERROR_MESSAGE",
                    getString(R.string.playback_error, title));
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // a track still buffering has nothing to pause: it stops, and play starts it again
            stop();
        }
    }

    private void resume() {
        // Only a paused player resumes. Focus is requested again because the pause may have come
        // from a loss of focus.
        if (state == State.Paused) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        // The player and track are cleared and the notification removed before Stopped is
        // broadcast, so receivers already see no track.
        releasePlayer();
        currentItem = null;
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        setState(State.Stopped);
    }

    /**
     * Screens unbind when they stop while the track plays on: as a foreground service, with the
     * track in its notification, the service is not stopped once the app is in the background.
     */
    private void startForeground() {
        // The notification reopens the launcher screen with fromNotification set to true.
        final Intent screen = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(this, Audio69755.class).putExtra("fromNotification", true);
        // Each new track calls this again with the same notification id, so the notification shows
        // the new title.
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE))
                .setShowWhen(false)
                .build());
    }

    private void releasePlayer() {
        // player is set to null after release, and that null is what the player-guarded methods
        // and onPrepared's comparison rely on.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        // Every call mirrors the state into the playlist and broadcasts it with the player type,
        // even when the state has not changed.
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        final Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("com.MivaZo.SmoothJazz.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        // A receiver's filter must list CATEGORY_DEFAULT, or this broadcast will not match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
