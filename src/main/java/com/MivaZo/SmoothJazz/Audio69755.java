/*
 * Lists one playlist of audio tracks and drives playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloads and cached copies. onStart binds both services and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them, so the
 * service fields can be null or stale between those calls and most methods check them first. The
 * playlist is either built at once from string-array resources or loaded, expanded and saved by
 * Audio69755_PlaylistManager, which reports back through PlaylistManagerReceiver. Shuffle and
 * repeat modes are stored in shared preferences and applied to both the activity's playlist and
 * the service's copy. Long-pressed rows offer track info, sharing, downloads and setting the track
 * as a phone sound once the needed permissions are granted.
 */
package com.MivaZo.SmoothJazz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the music control buttons, its own track-selection listener
 * and its own context menu builder for the list rows. setupPlaylistView passes this instance to
 * TrackListAdapter in those roles.
 */
public class Audio69755 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.ContextMenuListener {
    /**
     * These three values are used twice: as the pendingRequestType picked from a context menu
     * group, and as the request code given to requestPermissions. Because of that,
     * onRequestPermissionsResult can turn a storage permission result straight back into the sound
     * type to set.
     */
    private static final int RINGTONE_REQUEST_TYPE = 1;
    private static final int NOTIFICATION_REQUEST_TYPE = 2;
    private static final int ALARM_REQUEST_TYPE = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult checks for it and then carries on with the storage permission step.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog. GETTING_TRACK_INFO is the progress dialog, and preparing it
     * starts the lookup. SHOW_TRACK_INFO then shows what the lookup returned.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one cached ad decision. shouldShowAds
     * fills it on first use.
     */
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();
    private LocalBroadcastManager broadcastManager;
    private int controlBackgroundColor;
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested marks a bindService call that is still waiting for its connection, and onStop
     * uses both flags to decide whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Runs on each connection to AudioService. It takes the service instance from the binder,
     * refreshes the controls, reconciles the activity's playlist with the one the service holds,
     * and then handles any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service object comes from the binder's serviceRef. The code after this line
            // allows it to be null, so a missing service only skips the playlist reconciliation
            // and auto-play.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Run first, so the seek bar, title and play/pause buttons show the service's state
            // before the playlist is swapped below.
            updateMusicControls();

            // if the audio service is paused then start the progress blinker
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinker();
            }

            if (playlist != null && audioService != null) {
                // use the playlist being played by the audio service if it's the same one
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays an equivalent playlist, the activity adopts
                    // the service's object. The list then shows the service's current index and
                    // state, and the adapter is pointed at that same object so its rows and the
                    // service stay in step.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // retryCount is reset and auto-resume is turned off on both branches
                        // whenever the activity and the service settle on a shared playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is handed the activity's
                    // playlist and plays from it from now on.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack takes priority over autoPlayPending. Both are cleared after use,
                // and the extra too, so neither a later reconnect nor a recreated screen starts
                // playback again. Nothing auto-plays while playlist is still null, because this
                // whole block is skipped.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    getIntent().removeExtra("AutoPlayTrack");
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // make sure the playlist mode is correct
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // code that tests just audioService != null can still reach the old instance after a
            // disconnect.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Runs on each connection to AudioCacheService. It moves the service onto the shared cache
     * file, queues a merge of this activity's own cache file, and then starts a CacheSyncTask that
     * checks every row's cache status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service comes from the binder's serviceRef. Unlike the audio connection,
            // the code below uses it without a null check.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // switch to the shared cache file, saving the one that was open
            // The shared cache file replaces whatever file the service had open. An open cache
            // with no filename is opened with true as the second argument. An open cache under
            // another name is saved and closed before the switch. A service with no cache opens
            // the shared file directly.
            final String cacheFile = "audio_cache.dat";
            if (cacheService.cache != null) {
                if (!cacheFile.equals(cacheService.currentFile)) {
                    if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                        cacheService.switchCache(cacheFile, true);
                    } else {
                        cacheService.saveCache(cacheService.currentFile);
                        cacheService.closeCache(cacheService.currentFile);
                        cacheService.switchCache(cacheFile, false);
                    }
                }
            } else {
                cacheService.switchCache(cacheFile, false);
            }

            // merge this activity's own cache file into the shared one
            final String activityCacheFile = "Audio69755_cache.dat";
            // The activity's own cache file is merged into the shared one by AudioCacheLoader,
            // which is asked to delete it afterwards. isNotFound keeps a later bind from queuing
            // a file that was already merged away. A file with the shared name is never merged
            // into itself.
            if (!AudioCacheService.isNotFound(cacheService, activityCacheFile)
                    && !activityCacheFile.equals(cacheService.currentFile)) {
                // The merge runs in AudioCacheLoader as a separate started service. This method
                // therefore returns before the merge has finished, and the sync task below may see
                // the cache before the merged entries arrive.
                final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.MivaZo.SmoothJazz.extra.FILENAME", activityCacheFile);
                intent.putExtra("com.MivaZo.SmoothJazz.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // A new task is created on each connection, because an AsyncTask can be executed only
            // once. It reads the activity's playlist and service fields on a worker thread, and
            // onStop cancels it and drops the reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio69755.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheApi is dropped together with the cache binding.
            cacheApi = null;
        }
    };
    /**
     * Makes the elapsed-time text blink while playback is paused. Each run of this Runnable flips
     * currentTimeView between visible and invisible. startBlinker posts it through the Blinker's
     * handler, and showStatusText stops it and leaves the text visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Both time views are looked up lazily by setCurrentTimeText and setTotalTimeText and cached
     * here. Unlike titleView and seekBar, onStop does not clear them.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values only. applyThemeColors, called at the end of onCreate, replaces both, and
     * the shuffle and repeat icons use accentColor for their inactive look and iconColor for their
     * active look.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * These flags decide which context menu items and which share action exist.
     * onBuildContextMenu, onContextItemSelected and onCreateOptionsMenu all test them, so an item
     * that is turned off is neither offered nor acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that builds it. Task callbacks post dialog work
     * here, so showDialog and removeDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Keeps the seek bar and elapsed time moving while the service plays. Each run reads the
     * service position and then posts itself again 1000 ms later, but only while the service
     * reports playing. The loop therefore ends on pause or stop, or once onStop has set seekBar to
     * null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet. The bar is given -1
                    // as it stands, and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * used once, by onServiceConnected or setupPlaylistView, whichever finds both the playlist and
     * the service first, and both reset it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for the first track to play once the playlist and the service are both available.
     * onCreate clears it, and onServiceConnected and setupPlaylistView clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands back its non-configuration instance during a configuration
     * change, and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it sees the flag. The value is also saved across
     * recreation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item. It is true for playlists the manager can
     * expand, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the playlist manager, which loads, expands and saves it,
     * rather than from fixed resources. onStop saves and onRestart refreshes the playlist only
     * when this is true.
     */
    private boolean playlistExpandable;
    /**
     * Position of this class in the activity_000_classes array, or -1 when it is not listed. It is
     * used to look up the activity label for share text.
     */
    int activityIndex = -1;
    // show track info dialog fields
    boolean showingTrackInfo;
    /**
     * Text for the track info dialog. onSaveInstanceState saves these fields and onCreate restores
     * them, so an open dialog comes back with its contents after recreation, and showingTrackInfo
     * marks whether the dialog was open.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. A non-null value means the progress dialog is waiting
     * for a result. It is saved as a parcelable, and onCreate treats a restored value as a lookup
     * still in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose info lookup failed. onPrepareDialog skips the network
     * lookup for that URL and shows the basic info instead. It is volatile because a lookup
     * callback sets it, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog's text. It is read from the live view in
     * onSaveInstanceState, restored by updateTrackInfoViews, and set back to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The dialog body inflated by onCreateDialog. updateTrackInfoViews and onSaveInstanceState
     * reach the dialog's child views through it.
     */
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    /**
     * Only cleared, when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * @param trackIndex Index of entry in playlist to play.
     */
    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored, so a click that maps to no row starts nothing.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
    }

    /**
     * Apply colors after inflating layout.
     *
     * @param backgroundColor Background color of the music controls, or -1 to keep it.
     * @param themeColor      Color used for the controls, or -1 for the theme's color.
     */
    @Override
    protected void applyColors(int backgroundColor, int themeColor) {
        // -1 means the background colour is left unchanged. The theme colour is applied either
        // way, and applyThemeColors handles its own -1 case.
        if (backgroundColor != -1) {
            controlBackgroundColor = backgroundColor;
            LinearLayout mc = findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(controlBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Create the context menu for a long click on an item.
     *
     * @param menu     The context menu into which to add items.
     * @param position The zero-based position in the playlist.
     */
    @Override
    public void onBuildContextMenu(ContextMenu menu, int position) {
        // Encodes the chosen action in the group id and the row in the item id, and
        // onContextItemSelected decodes both. For example, a long press on row 3 with ringtones
        // allowed adds an item with group 1 and id 3. Nothing is added for an index the playlist
        // rejects.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // hasTelephony also returns true when no TelephonyManager is available. Only a
                // device that reports no phone type loses the ringtone item.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    // offer to set track as the ringtone
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    // offer to set track as the notification sound
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    // offer to set track as the alarm sound
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    // offer to share info about track
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Get the list of all activity classes in this app.
     */
    @Override
    public String[] getActivityClasses() {
        // The same array is searched in onCreate to work out activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The type of activity represented by this class.
     */
    @Override
    protected String getTypeName() {
        return "Audio";
    }

    /**
     * Get the title string for this activity.
     *
     * @return Title string.
     */
    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio69755_activity_title);
    }

    /**
     * Determine whether ads should be shown in this activity.
     */
    @Override
    protected boolean shouldShowAds() {
        // adState is static, so the decision is made once per process and shared by every
        // instance. Ads are enabled only when AdConfig.forActivity returns non-null.
        if (!adState.resolved) {
            adState.enabled = AdConfig.forActivity(this) != null;
            adState.resolved = true;
        }
        return adState.enabled;
    }

    /**
     * Set the layout for the activity.
     */
    @Override
    protected void setActivityLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Load any ads appropriate for this activity.
     */
    @Override
    public void loadAds() {
        super.loadAds();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Callback for {@link #startActivityForResult(Intent, int)}.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the user comes back from the system write-settings screen. If writing is now
        // allowed, the saved pending request moves on to the storage permission step. Otherwise
        // the pending request is dropped.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // A -1 in either field means the request was already dropped, for example by a
                    // cancelled dialog, so nothing is resumed.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Callback for onClick (for example, user clicks on the Play button).
     */
    @Override
    public void onClick(View v) {
        // Every command is sent as a start intent to the service's own class, using the action
        // strings the service supplies, so playback commands reach the service through its start
        // path even though it is also bound. Without a service reference, play, pause and stop do
        // nothing.
        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Play first makes the service use the activity's playlist. It then starts at the
        // playlist's current index, or index 0 when there is no playlist, and always asks for
        // player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.MivaZo.SmoothJazz.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                startIntent.putExtra("com.MivaZo.SmoothJazz.extra.PLAYER_TYPE", 0);
                startService(startIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent startIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the previous command goes to the service.
            // Otherwise only the local current index moves back and the list is redrawn, and no
            // playback starts.
            if (isPlayingPlaylist()) {
                final Intent startIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as the previous button. Outside playback, next moves the local index with
            // the MANUAL advance reason and only redraws the list.
            if (isPlayingPlaylist()) {
                final Intent startIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is treated as on, so a tap always switches between
            // SEQUENTIAL and SHUFFLE and shows the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
            // shows its own toast.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Callback for onContextItemSelected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built. Items with id -1 are
        // not row actions and go to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1, 2, 3, 4 and 6 match the items built in onBuildContextMenu. Groups 11 to 19 act
        // on downloads, cached copies and playback for the row's track, and any other group goes
        // to the base class.
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a phone sound needs two steps. If the app may not write system
                    // settings, the user is first sent to grant that. Otherwise the storage
                    // permission is checked and the sound is set.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(RINGTONE_REQUEST_TYPE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_TYPE, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(NOTIFICATION_REQUEST_TYPE, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_TYPE, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(ALARM_REQUEST_TYPE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_TYPE, position);
                    }
                }
                break;
            case 4: {
                if (shareMenuEnabled) {
                    // The share intent is built only when the playlist has an item at this row. A
                    // missing playlist or item shows a toast and nothing is shared.
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String toShare = describeTrack(track);
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to,
                                        ActivityLabels.getLabel(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            case 6:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // The track is remembered before showDialog, because onPrepareDialog for
                        // the progress dialog reads pendingItem to decide which lookup to start.
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download, then play. Only downloadable tracks that are not live streams qualify. A
            // PLAY start intent for this row is wrapped in a PendingIntent and handed to the
            // cache, which fires it when the download is done, either through the bound service or
            // through a DOWNLOAD intent when the service is not bound.
            case 11: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent here takes its own code from RequestCodes.next, so
                        // the play intent and the playlist-load intent do not match each other or
                        // earlier ones.
                        final int requestCode = RequestCodes.next();
                        final String trackTitle = track.title;
                        final Intent startIntent = new Intent("com.MivaZo.SmoothJazz.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.MivaZo.SmoothJazz.extra.TRACK_INDEX",
                                position);
                        startIntent.putExtra("com.MivaZo.SmoothJazz.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            startIntent.putExtra("com.MivaZo.SmoothJazz.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        startIntent.putExtra(
                                "com.MivaZo.SmoothJazz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio69755_PlaylistManager.getPreferencesName());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.MivaZo.SmoothJazz.extra.TITLE",
                                    trackTitle);
                        }
                        // A second PendingIntent is attached that reloads this activity's saved
                        // playlist file. This gives the service a way to rebuild the playlist that
                        // the play intent names by id and manager prefix.
                        Intent loadIntent = Audio69755_PlaylistManager.buildLoadIntent(this,
                                "Audio69755_playlist.json");
                        startIntent.putExtra(
                                "com.MivaZo.SmoothJazz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true,
                                        pendingIntent);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.MivaZo.SmoothJazz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.MivaZo.SmoothJazz.extra.FROM_URI",
                                        track.uri);
                                cacheIntent.putExtra("com.MivaZo.SmoothJazz.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.MivaZo.SmoothJazz.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, with autoplay off. The bound cache service queues the download
            // directly. Without that binding, a DOWNLOAD intent starts the cache service.
            case 12: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent intent = new Intent(
                                    "com.MivaZo.SmoothJazz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MivaZo.SmoothJazz.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra("com.MivaZo.SmoothJazz.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(track.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service, because the download status is read from
            // its cache. Only QUEUED and DOWNLOADING items get a CANCEL intent, which carries the
            // URI, the current time and the open cache file name.
            case 13: {
                if (playlist != null && cacheService != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        final String uri = track.uri;
                        // cancel the download if it's queued or running
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            final CacheItem.Status status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                final Intent cancelIntent = new Intent(
                                        "com.MivaZo.SmoothJazz.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.MivaZo.SmoothJazz.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.MivaZo.SmoothJazz.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.MivaZo.SmoothJazz.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Both groups play the row, through playTrack.
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track. A long press on any other row leaves playback alone.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        final Intent startIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        final Intent startIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            // Restart from the beginning. For the service's current track the player seeks to 0
            // and the stored position is cleared. For any other row only the cache's stored
            // position is set to 0. The list is redrawn whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached copy, through the bound cache service when there is one,
            // otherwise through a DELETE intent.
            case 19:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService == null) {
                            final Intent intent = new Intent(
                                    "com.MivaZo.SmoothJazz.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MivaZo.SmoothJazz.extra.FROM_URI",
                                    track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every case that breaks out of the switch counts as handled, even when a guard stopped it
        // from doing anything.
        return true;
    }

    /**
     * Create the activity.
     *
     * @param savedInstanceState State of activity if restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for the service and playlist-manager events. onStart and
        // onStop register and unregister the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio69755_activity_title);
        }

        // The controls are inflated from a ViewStub. With NO_ID as the inflated id, the inflated
        // root keeps the id given in the music_controls layout instead of taking the stub's id.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier lookup. Each listener is attached only
        // if its view exists in the inflated layout.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create the recycler view (list of media items)
        recyclerView = findViewById(R.id.recycler);

        // improve performance if its size does not change due to changes in content
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because the scroll position is saved and restored
        // through it, and the go-to-current-track action scrolls with it.
        recyclerView.setLayoutManager(layoutManager);

        // activityIndex is found by matching this class's full name against the package name plus
        // each entry. With package com.MivaZo.SmoothJazz, an entry of Audio69755 matches
        // com.MivaZo.SmoothJazz.Audio69755. The first match wins, and no match leaves -1.
        if (activityIndex == -1) {
            final String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            final String myClass = getClass().getName();
            final String prefix = getPackageName() + ".";
            final int activitiesCount = activities.length;
            int myIndex = -1;
            for (int j = 0; j < activitiesCount; j++) {
                if (myClass.equals(prefix + activities[j])) {
                    myIndex = j;
                    break;
                }
            }
            activityIndex = myIndex;
        }

        // restore the track info dialog state
        boolean pendingTrackInfo = false;
        // pendingTrackInfo is true when the info dialog was open or a lookup was running. It is
        // used below to load the playlist whatever its age, since the info lookup reads
        // playlist.folder.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfo = showingTrackInfo;
            // Restore keys must match the ones written in onSaveInstanceState, "LastBad7Html"
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is pushed back into the title view right away, before the service
            // connects and can supply its own.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores whether the refresh spinner was pending, whether the refresh item is shown,
            // and whether the playlist is expandable, so the menu looks the same after recreation.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for an intent to start playing a track
        final Intent intent = getIntent();
        // A missing extra gives -1, meaning no auto-play.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the playlist manager is idle, the playlist is either loaded from file or built from
        // resources now. If it is busy, this activity waits for the manager's broadcast and shows
        // the spinner while an expansion is running.
        if (!Audio69755_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // show the refresh icon and reload the playlist if older than 1 day
                refreshNeeded = true;
                // A file older than one day is not loaded, while maxAge 0 loads it whatever its
                // age.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || pendingTrackInfo) {
                    // load the playlist regardless of its age
                    maxAge = 0L;
                }
                // Loading is asynchronous. The result arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the second one starts an expansion.
                loadPlaylist(maxAge);
            } else {
                // don't create a playlist file since it's static
                final Playlist.PlaylistExpander builder = new Playlist.
                        PlaylistExpander(this);
                // This name must match the one expandPlaylist uses. isSamePlaylist and the
                // service's playlist are compared against playlists built here, so a different
                // name could make the service's playlist look like another one.
                builder.name = "Audio69755/playlist_0";
                builder.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources resources = getResources();
                builder.addTracks(resources.getStringArray(R.array.Audio69755_track_files),
                        resources.getStringArray(R.array.Audio69755_track_titles),
                        resources.getStringArray(R.array.Audio69755_track_descriptions),
                        resources.getStringArray(R.array.Audio69755_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                // Built at once, so the list can be attached right away without a manager round
                // trip.
                playlist = builder.build();
                setupPlaylistView();
            }
        } else {
            // Only a fresh start computes these two values here. After recreation the values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            if (Audio69755_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // make the media volume keys change volume when the music is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ads are loaded both here and in loadAds.
        AdManager.loadContentAd(this,
                findViewById(R.id.contentAdLayout));

        // get the device's rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        // The rotation is read once, at creation.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the control colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Callback to create the specified dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the dialogs on first showDialog. The results dialog keeps its inflated body in
        // trackInfoView. The progress dialog cancels the running lookup when the user dismisses
        // it.
        Dialog dialog = null;
        LayoutInflater inflater;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo. As a result
                        // updateTrackInfoViews stops filling the views, and the dialog is not
                        // restored as open after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog is removed when a result arrives or on cancel. The next
                // request therefore builds a fresh one and runs onPrepareDialog again.
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling cleans up only when a lookup task exists. The task is cancelled, the
                // pending item is dropped and the dialog is removed.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return true for the menu to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the action bar share item, if present
        if (shareActionEnabled) {
            // When sharing is enabled, the share item is forced into the action bar with its share
            // icon. Otherwise it is removed from the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now that the item is known.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Perform final cleanup before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancels any running lookup, so no result arrives to post a dialog for a destroyed
        // activity. The pending item and the service reference are dropped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called whenever an item in the options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return true if the selection was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The scroll position is saved first, so the reloaded list can return to it when
            // setupPlaylistView restores it.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                result = true;
                break;
            // The shuffle items return false, so the base class's onOptionsItemSelected also sees
            // them. The repeat items return true only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Builds the share text. With a current track in the service, it uses the now-playing
            // text, unless that is empty or the no-track string, and adds the URI when the track
            // allows sharing it. Otherwise it describes the playlist's current item. If the text
            // is still empty, it falls back to the activity label.
            case R.id.share: {
                String toShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    // A space separates the now-playing text from the URI only when both are
                    // present, so a track with a shareable URI but no title shares just the URI.
                    if (track != null && track.isUriShareable()) {
                        if (toShare.length() > 0) {
                            toShare += ' ';
                        }
                        toShare += track.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        toShare = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(intent);
                result = true;
            }
            break;
            case R.id.goto_current_track:
                // The list scrolls to the track the service holds from this playlist; with none,
                // a toast says so.
                if (isPlayingPlaylist() && audioService.hasTrack() && layoutManager != null) {
                    // The service playlist's index is used, because it is the one the player
                    // advances.
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            // Stop sends the stop action only when a service reference exists, but the item counts
            // as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    final Intent startIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(startIntent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        // Items not handled here, or returning false, are passed on to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so that a return to the activity, or a reload after recreation, can scroll
        // back to the same row.
        saveScrollState();
        retainingConfig = false;
    }

    /**
     * Callback to prepare the specified dialog before it is displayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                updateTrackInfoViews();
                break;
            // Picks the lookup for the pending track. Live streams use StreamInfoTask unless their
            // URL failed last time, assets use AssetInfoTask on an opened descriptor, and other
            // tracks use FileInfoTask on the URI. Each path returns once its task has started or a
            // result has been posted.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URL matches lastBadHtml skips the network lookup and goes
                        // straight to the basic info, so a failing stream is not tried again.
                        if (isDifferentFromLastHtml(item.uri)) {
                            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onSuccess(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onFailure(String url) {
                                    // don't try this URL again
                                    lastBadHtml = url;
                                    showTrackInfo(item, StreamMetadata.none());
                                }
                            };
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // show the basic info we have
                        showTrackInfo(item, StreamMetadata.none());
                        return;
                    }
                    // For tracks that are not streams, a failure passes null rather than
                    // StreamMetadata.none(). showTrackInfo treats both as having no metadata.
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onSuccess(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onFailure(String url) {
                            // show the basic info we have
                            showTrackInfo(item, null);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            final String uri = item.uri;
                            final String folder = playlist.folder;
                            // Assets are opened relative to the playlist folder. For example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
                            // empty folder opens "a.mp3" as it stands.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and the basic
                            // info is posted to the handler, so it runs after this prepare call
                            // has returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // show the basic info we have
                                    showTrackInfo(item, StreamMetadata.none());
                                }
                            });
                            return;
                        }
                    }
                    // FileInfoTask receives the track URI as it is.
                    final FileInfoTask task = new FileInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, as after a cancel, the dialog is removed and an error
                // toast is shown. Both are posted, so they run after this prepare call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio69755.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
                break;
        }
    }

    /**
     * Fills the open track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Fills the results dialog from the trackInfo fields. The title always shows, with a
        // placeholder when empty. Artist, album, year, stream statistics and description each show
        // their heading, divider and text only when the text is non-empty, and otherwise all three
        // are hidden.
        TextView tv = null;
        View line = null;
        View heading = null;
        // Nothing is filled unless the dialog is marked open and its body has been inflated.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }

        String toShow;

        tv = trackInfoView.findViewById(
                R.id.title_text);
        if (tv != null) {
            toShow = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            tv.setText(toShow);
        }

        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        tv = trackInfoView.findViewById(
                R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoArtist);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = trackInfoView.findViewById(
                R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoYear);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = trackInfoView.findViewById(
                R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(
                R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = trackInfoView.findViewById(
                R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoDescription);
                tv.setVisibility(View.VISIBLE);
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The saved scroll offset is applied through a post on the scroll view, so it
                    // runs after this pass has set the description text.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empties the track info fields.
     */
    void clearTrackInfo() {
        // Fields are set to empty strings rather than null. updateTrackInfoViews hides empty
        // sections either way.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Readies the track info dialog for a new track: its scroll goes back to the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Check the current shuffle and repeat modes in the options menu.
     *
     * @param menu The options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu items that match the current modes. getShuffleMode and getRepeatMode
        // read the stored preferences first, so the ticks follow what was saved, not the service.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sm = shuffleItem.getSubMenu();
            if (sm != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                int itemID =
                        mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                MenuItem item = sm.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sm = repeatItem.getSubMenu();
            if (sm != null) {
                int itemID;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        itemID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = sm.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set the ringtone if the storage permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_TYPE: {
                // The request code is the request type, so the result maps straight to the sound
                // type. Only a grant of the first permission sets the sound, for the row saved in
                // pendingTrackIndex.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_REQUEST_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_REQUEST_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or not, including codes passed
        // to the base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called after {@link #onStop} when the activity is being re-displayed to the user.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status starts a new expansion, and
        // a SAVED status reloads the file if it is less than one day old.
        if (playlistExpandable) {
            // Ads are refreshed only in this expandable-playlist branch.
            AdManager.refresh();
            PlaylistStatus status = Audio69755_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change. onPause clears the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info dialog and playlist state.
     *
     * @param outState Where the activity's state is to be stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when non-null. onCreate reads a restored item as a lookup still in progress
        // and loads the playlist it needs.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open. Otherwise the key
        // is not written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags restore the refresh item and spinner, and whether the playlist is
        // expandable, after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText is the last title set through setTrackTitle. onCreate shows it again before
        // the service reconnects.
        outState.putString("StatusText", statusText);
    }

    /**
     * Start the activity.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so a second onStart that comes before the
            // connection does not bind again.
            bindRequested = true;
            final Intent intent = new Intent("com.MivaZo.SmoothJazz.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.MivaZo.SmoothJazz.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when it is not running. The START action and
            // player type ride on the bind intent.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // counted as bound from the request, so onStop undoes a bind still waiting to connect
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters each one and
        // clears its field, so the registrations stay paired across start and stop.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.MivaZo.SmoothJazz.broadcast.STATE_CHANGED");
            filter.addAction("com.MivaZo.SmoothJazz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MivaZo.SmoothJazz.broadcast.POSITION_CHANGED");
            filter.addAction("com.MivaZo.SmoothJazz.broadcast.TRACK_CHANGED");
            filter.addAction("com.MivaZo.SmoothJazz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // This receiver gets state, position, now-playing text, track and error broadcasts
            // from the audio service. It ignores them unless the service is playing this playlist.
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.MivaZo.SmoothJazz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MivaZo.SmoothJazz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // This receiver gets the playlist manager's load, not-loaded, save, expand and error
        // broadcasts. Only while it is registered can a load or expansion reach this activity.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the audio service connects, this usually shows the stopped layout. The connection
        // callback refreshes it again.
        updateMusicControls();
    }

    /**
     * Stop the activity.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop, unless the manager is already saving.
        if (playlistExpandable && !Audio69755_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task reads this activity from a worker thread, so it is cancelled before the
        // services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again. A null seekBar also stops
        // progressUpdater from posting itself again.
        titleView = null;
        seekBar = null;

        // This also clears progressActive, so a spinner is not restarted when the menu is rebuilt
        // after stopping.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Swaps the refresh item for a progress layout. If the menu item does not exist yet,
     * progressActive is set instead, and onCreateOptionsMenu starts the spinner later.
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            // start the animation once the menu item exists
            progressActive = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred request.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressActive = false;
    }

    /**
     * Resyncs the controls with the service. When it plays this playlist, the seek bar is enabled
     * and sized to the track, and the title, times, progress loop and seek listener are set.
     * Otherwise everything is reset to zero and the no-track title. Nothing happens if the layout
     * has no seek bar.
     */
    private void updateMusicControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // cached title view, no title yet, or the no-track placeholder. A title set by
                    // a broadcast is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means no position yet. The bar and the time then show zero.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows as 0:00 for the total time.
                    int duration = audioService.getDuration();
                    String formatted;
                    if (duration != -1) {
                        formatted = TimeFormatter.format(duration);
                    } else {
                        formatted = "0:00";
                    }
                    setTotalTimeText(formatted);

                    // The progress loop starts a second later, and only while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only the user's changes act. The service is seeked only while it plays
                        // this playlist, but the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabling the bar stops the user from seeking a playlist the service is not
                // playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();

                // The list is redrawn so its rows drop any playing or paused marks.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saving goes through the playlist manager service. The playlist is passed through the
     * manager's static current-playlist slot, and the file name is the one loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.action.SAVE",
                null, this, Audio69755_PlaylistManager.class);
        intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILENAME",
                "Audio69755_playlist.json");
        Audio69755_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the pause blinker and leaves the elapsed-time text visible, so playing or stopped
     * states never freeze it half-hidden.
     */
    private void showStatusText() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the pause blinker through the Blinker's own handler, with the delay and running flag
     * it keeps.
     */
    private void startBlinker() {
        if (progressBlinker != null) {
            // running keeps the task from being posted twice. The first toggle comes after
            // progressBlinker.interval.
            if (!progressBlinker.running) {
                progressBlinker.handler.postDelayed(progressBlinker.task, progressBlinker.interval);
                progressBlinker.running = true;
            }
        }
    }

    /**
     * Finds the seek bar if onStop has cleared it, then zeroes the bar and the elapsed time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads both modes through the getters, so the icons follow the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Builds share text as the title with any artist, album and year in brackets, then the URI if
     * it may be shared, all placed inside the listening_to string. For example, title "Blue",
     * artist "Ann", no album and year "1999" give "Blue (Ann, 1999)".
     */
    private String describeTrack(AudioItem track) {
        String toShare = "";
        if (track != null) {
            String trackTitle;
            String trackArtist;
            String trackAlbum;
            String trackYear;
            String trackName = track.title;
            if (trackName != null && trackName.length() > 0) {
                trackArtist = track.artist;
                trackAlbum = track.album;
                trackYear = track.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                // Brackets appear only when at least one of artist, album and year is non-empty,
                // and their parts are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle = trackName + " (";
                    if (haveArtist) {
                        trackTitle += trackArtist;
                        if (haveAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        trackTitle += trackAlbum;
                        if (haveYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = trackName;
                }
                if (track.isUriShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += ' ';
                    }
                    trackTitle += track.uri;
                }
                toShare = trackTitle;
            } else {
                // Without a title, the URI is used on its own, or an empty string when there is no
                // URI.
                trackName = track.uri;
                if (trackName != null && trackName.length() > 0) {
                    toShare = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, toShare);
    }

    /**
     * Load a serialized playlist.
     *
     * @param maxAgeMillis Loads the playlist if the serialized file is newer than this value, or
     *                     always if maxAge is 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist. Files older than maxAgeMillis are not
        // loaded, and 0 loads one of any age. The result comes back as a broadcast.
        final Intent intent = new Intent(
                "com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.action.LOAD",
                null, this, Audio69755_PlaylistManager.class);
        intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILENAME",
                "Audio69755_playlist.json");
        intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the results of an info lookup. The task and pending item are cleared at once, and the
     * dialog work is posted to the handler, so it runs on the handler's thread whatever thread the
     * lookup's callback uses.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String toShow;
                // Both null and StreamMetadata.none() mean no metadata. The dialog then shows just
                // the track title and description, with the stream section empty.
                if (metadata != null && metadata != StreamMetadata.none()) {
                    final String NEWLINE = System.getProperty("line.separator");
                    // A non-empty song title from the stream goes under the track title, after a
                    // blank line.
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The stream section lists, on separate lines, online or offline status
                    // (online when status is non-zero), current and unique listeners, peak
                    // listeners, the listener limit and the bitrate.
                    toShow = getString(
                            metadata.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline
                    ) + NEWLINE +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners) + NEWLINE +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + NEWLINE +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + NEWLINE +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    toShow = "";
                }
                trackInfoShoutcast = toShow;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // The dialog is marked open before showDialog, because updateTrackInfoViews,
                // called while preparing it, fills nothing unless this is set.
                showingTrackInfo = true;
                showDialog(DIALOG_SHOW_TRACK_INFO);
            }
        });
    }

    /**
     * One shared preferences file for the shuffle and repeat modes. The list scroll state goes to
     * the activity's own file through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.MivaZo.SmoothJazz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL and any other mode besides SHUFFLE draw the shuffle icon in the inactive accent
     * colour. SHUFFLE keeps the current drawable and tints it with the active icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else {
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                } else {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Set playlist and service to have the specified shuffle mode.
     *
     * @param mode        No shuffle or shuffle.
     * @param toastString Toast to show after changing mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        // Applies a shuffle mode to the activity's playlist and to the service's playlist, updates
        // the icon, stores the mode and shows the toast if one is given. A new shuffle order is
        // made only when switching to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reuseShuffled = false;
                // reuse this playlist's shuffle order if it fits the service's playlist
                if (playlist != null && playlist.shuffleOrder != null &&
                        (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() ==
                                        servicePlaylist.items.size())) {
                    // The order is copied rather than shared. For example, a 10-entry order fits a
                    // 10-item service playlist and is copied, while a 12-item playlist gets its
                    // own shuffle.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    reuseShuffled = true;
                }
                if (!reuseShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously, so getShuffleMode reads the new mode
                // straight after.
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active icon colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set playlist and service to have the specified repeat mode.
     *
     * @param mode        Repeat mode.
     * @param toastString Toast to show after changing mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // The service receives the mode through its setter, while the activity's playlist field is
        // set directly. Each side is updated only when present, and the mode is stored regardless.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queuing more toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets iconColor to the given colour, or, for -1, to the toolbar theme's control colour.
     * accentColor becomes the theme's inactive version of it. Play, pause, prev, next, title and
     * times use iconColor, and shuffle and repeat use accentColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // If the toolbar theme attribute is not set, -1 leaves iconColor as it was.
            if (themeId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, themeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        accentColor = iconColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), iconColor);
        }
        final ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(iconColor);
        }
        final TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        final ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, and callers tell them apart by the which value
        // passed to onClick.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is running and the service plays this playlist.
     * Exactly one of play and pause is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying) {
            if (isPlayingPlaylist()) {
                showPause = true;
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file the cache
     * maps it to exists.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * A null URL counts as not different, so no stream lookup starts for it.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Bring a playlist that was just loaded into line with the audio service's playlist and
     * hand it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either the service or the new playlist is missing. When the service
        // has no playlist, the new one is handed over directly. Otherwise the activity's current
        // playlist is compared field by field, current index included, with the service's. If they
        // match, or are the same object, the search for the playing track is skipped and only the
        // player state is copied.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                final Playlist current = playlist;
                boolean identical = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        identical = EqualsHelper.areEqual(servicePlaylist.name, current.name)
                                && EqualsHelper.areEqual(servicePlaylist.id, current.id)
                                && EqualsHelper.areEqual(servicePlaylist.ownerClass, current.ownerClass)
                                && EqualsHelper.areEqual(servicePlaylist.folder, current.folder)
                                && EqualsHelper.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                && EqualsHelper.areEqual(servicePlaylist.sourceType, current.sourceType)
                                && EqualsHelper.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                && EqualsHelper.areEqual(servicePlaylist.version, current.version)
                                && EqualsHelper.areEqual(servicePlaylist.items, current.items)
                                && EqualsHelper.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                && servicePlaylist.getCurrentIndex() == current.getCurrentIndex();
                    } else {
                        identical = false;
                    }
                }
                if (!identical) {
                    // A service playing another playlist is left alone, and the early return also
                    // skips handing it the new playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index is 4, but the new playlist's item 4 is another
                    // track. The search below finds the playing track at 6, and the new playlist's
                    // index becomes 6.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // if the new playlist's track at that index differs then look for the playing
                    // track in the new playlist, first as the same item and then by its URI
                    if (trackIndex == -1 || !AudioItem.isSameTrack(
                            newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // The service's index is unset or points at another item in the new
                        // playlist. The new playlist is searched for the playing item, first with
                        // equals and then by URI ignoring case. trackIndex stays -1 if neither
                        // search finds it.
                        trackIndex = -1;
                        final AudioItem trackToFind = audioService.getCurrentItem();
                        if (trackToFind != null && newPlaylist.items != null) {
                            final int size = newPlaylist.items.size();
                            for (int j = 0; j < size; j++) {
                                if (trackToFind.equals(newPlaylist.items.get(j))) {
                                    trackIndex = j;
                                    break;
                                }
                            }
                            if (trackIndex == -1 && trackToFind.uri != null) {
                                for (int j = 0; j < size; j++) {
                                    if (trackToFind.uri.equalsIgnoreCase(newPlaylist.items.get(j).uri)) {
                                        trackIndex = j;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // own index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied whether or not the playlists matched.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service had no playlist, or whenever the sync did not return early.
            // The service then plays from the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Before Android M no runtime check exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony. Only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.
                TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The sound request waiting for a permission answer. Both fields are -1 when nothing is
     * pending, and they are set together and cleared together.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the request, then either shows a rationale dialog, asks for storage permission with
     * the request type as the code, or sets the sound at once when permission is already held.
     * onRequestPermissionsResult finishes the first two cases.
     */
    private void checkStoragePermissionAndSet(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // explain why the permission is needed if the user has refused it before
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field at click time.
                                        // Both fields must still hold the request when the answer
                                        // comes back.
                                        ActivityCompat.requestPermissions(Audio69755.this,
                                                new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Any request type other than the three constants sets nothing, but the pending fields
            // are still cleared.
            switch (requestType) {
                case RINGTONE_REQUEST_TYPE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_TYPE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_TYPE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request, then asks the user to allow settings writes. OK opens the system screen
     * for this package, and onActivityResult resumes the request when the user returns. Any other
     * answer or a cancel drops it.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // start the system settings
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.MivaZo.SmoothJazz"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                // wait until user returns from system settings to set the ringtone
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Moves the playlist's current index to the row, looks the row up through the adapter and asks
     * the service to play it. Without an adapter item or a service reference only the index
     * changes. If the service is not bound, this binds again with the play intent, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem track = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.MivaZo.SmoothJazz.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);

                // The cached title view is dropped, so the next update looks it up again and may
                // replace the title.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateMusicControls();
                }
            }
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row, a track that is not
     * a live stream, and telephony when a ringtone is asked for. Each failed check shows its own
     * toast. The work is then handed to SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item != null) {
            // a live stream can't be used as a ringtone
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            // can't set ringtone on a device without telephony
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                        show();
                return;
            }
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.MivaZo.SmoothJazz.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.MivaZo.SmoothJazz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.MivaZo.SmoothJazz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, and every shown caller passes one of the three.
     */
    private String ringtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when no title view exists, so the text can be saved and shown
     * again after recreation.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * The total-time view is looked up once and cached.
     */
    private void setTotalTimeText(String newTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * Starts an expansion in the playlist manager. An empty playlist with this activity's name and
     * modes is passed through the manager's static slot, together with the resource ids of the
     * track arrays. The manager is told to save after expanding, and the spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio69755_PlaylistManager.class);

        // The name must match the one onCreate uses for static playlists, so isSamePlaylist treats
        // the two builds as the same playlist.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio69755/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        final Playlist playlist = builder.build();
        // The manager reads this playlist from its static slot. Setting it before startService
        // makes it ready when the service runs.
        Audio69755_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio69755_track_files);
        intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio69755_track_titles);
        intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio69755_track_descriptions);
        intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio69755_track_types);
        intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.FILENAME",
                "Audio69755_playlist.json");
        intent.putExtra("com.MivaZo.SmoothJazz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and reusing it
     * afterwards. It then restores the saved scroll row and handles pending auto-play when the
     * service is known.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // This activity is passed three times, as track listener, context menu listener and
        // context.
        if (adapter == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this, this, playlist));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((TrackListAdapter) adapter).setPlaylist(playlist);
            }
        }
        // The row saved by saveScrollState is restored every time a playlist is attached.
        restoreScrollPosition();

        // Auto-play runs only when the service is stopped, or paused on another playlist, so a
        // track already playing or paused on this playlist is not interrupted. autoPlayTrack and
        // its extra are cleared whether or not it played. With no service reference yet, onServiceConnected
        // handles the request.
        if (playlist != null && audioService != null) {
            // only auto-play if the audio service is stopped, or paused on
            // another playlist
            if (autoPlayTrack >= 0) {
                // Auto-play starts only on a stopped service, or on one paused on another
                // playlist. A track that is playing, or paused on this playlist, keeps going.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                getIntent().removeExtra("AutoPlayTrack");
            } else {
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * readRepeatPref returns null only when getPrefs does. When the key is missing it gives OFF,
     * so the playlist and service fallbacks are reached only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = audioService != null ? audioService.getRepeatMode() :
                        Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = audioService != null ? audioService.getShuffleMode() :
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException for a stored name that no longer matches a
     * constant.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modename = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modename);
        }
        return mode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modename = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modename);
        }
        return mode;
    }

    /**
     * Scrolls to the saved first visible row. Row 0 is used when nothing has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1, meaning none fully visible, stored as 0. The
     * playlist's player state and current index are written to the same activity-private file.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist counts as this one under isSamePlaylist, not only when it
     * is the same object.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. A load or an expansion makes the new playlist
     * current, applies the stored modes, syncs it with the service and redraws. A missing file
     * starts an expansion. An ERROR with status ERROR_EXPANDING stops the spinner, and
     * PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handle playlist load, expansion and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // playingPlaylist is worked out before the playlist is replaced, against the old one.
            // It is false without a service, true when the service has no playlist, and otherwise
            // true only if the service plays the old playlist.
            boolean playingPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service plays this playlist if it has none or the same one
                playingPlaylist = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The loaded playlist comes from the manager's static slot. A null value leaves
                // the current playlist and the view as they were.
                newPlaylist = Audio69755_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // give the new playlist the current repeat/shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before the view is set up, so the new playlist's current index
                    // already points at the playing track when the list draws.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIcons();

                    // The loaded playlist is written back right away, with the modes just applied.
                    savePlaylist();

                    // The new playlist is handed to a service that was playing the old one, or
                    // that had none.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateMusicControls();

                    // if the audio service is paused then start the progress blinker
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinker();
                    }
                }
            } else {
                if ("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // if file not found then expand the playlist
                    expandPlaylist();
                } else {
                    if ("com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // the service plays this playlist if it has none or the same one
                        playingPlaylist = !(audioService == null || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                        repeatMode = getRepeatMode();
                        shuffleMode = getShuffleMode();
                        newPlaylist = Audio69755_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            // give the new playlist the current repeat/shuffle modes
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            setupPlaylistView();
                            updateModeIcons();

                            if (playingPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                            }
                        }
                        // The spinner stops on PLAYLIST_EXPANDED even when the manager returned no
                        // playlist.
                        stopRefreshAnimation();
                    } else {
                        if (!"com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.broadcast.ERROR".equals(action)) {
                            final String statusString = intent.getStringExtra(
                                    "com.MivaZo.SmoothJazz.PlaylistManager.extra.STATUS");
                            if (statusString != null) {
                                final PlaylistStatus status = PlaylistStatus.valueOf(
                                        statusString);
                                switch (status) {
                                    case ERROR_EXPANDING:
                                        stopRefreshAnimation();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with the audio service. Every broadcast is ignored unless the
     * service plays this playlist. State changes update the buttons, title, progress and blinker.
     * Position, now-playing text and error messages update their own views, and TRACK_CHANGED
     * changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Update the controls when the audio service's state changes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.MivaZo.SmoothJazz.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra(
                        "com.MivaZo.SmoothJazz.extra.STATE");
                // The state string is turned back into an enum, so the service must send one of
                // AudioService.State's names.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        showStatusText();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop, the progress is reset and the title is cleared, unless it is the
                    // no-track placeholder.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        showStatusText();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reruns the full control update, which also restarts the
                    // once-a-second progress loop.
                    case Playing:
                        updateMusicControls();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    // Paused shows the play button and starts the blinker on the elapsed time,
                    // without touching the title.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }

                // After every state change the list is redrawn, so the rows show the new player
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The seek position extra defaults to 0 when it is missing.
                if ("com.MivaZo.SmoothJazz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.MivaZo.SmoothJazz.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    // An empty or missing now-playing text shows the no-track placeholder. A
                    // non-empty text on a stopped service blanks the title, unless the title
                    // already shows the placeholder.
                    if ("com.MivaZo.SmoothJazz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String title = intent.getStringExtra(
                                "com.MivaZo.SmoothJazz.extra.NOW_PLAYING_TEXT");
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.no_track);
                        } else {
                            // if stopped don't show anything
                            if (audioService != null &&
                                    audioService.getState() == AudioService.State.Stopped) {
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                        setTrackTitle(title);
                    } else {
                        // Only ERROR acts here, putting the service's message in the title when
                        // one is sent.
                        if (!"com.MivaZo.SmoothJazz.broadcast.TRACK_CHANGED".equals(action)
                                && "com.MivaZo.SmoothJazz.broadcast.ERROR".equals(action)) {
                            final String message = intent.getStringExtra(
                                    "com.MivaZo.SmoothJazz.extra.ERROR_MESSAGE");
                            if (message != null) {
                                setTrackTitle(message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings each row's cache status in line with the files on storage and with the player. It
     * runs on a worker thread and reads the owning activity through the activity field, which must
     * be set before execute. It returns true when any status changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio69755 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Bring the cache status of each track in line with the cached files and the player.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.cacheService != null) {
                // Media that is mounted read-only still counts as available, since cached files
                // only need to be read.
                final String mediaState = Environment.getExternalStorageState();
                final boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(mediaState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
                // Queued downloads are started below only while the device is on WiFi.
                final boolean onWiFi = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem track;
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track. The player-state step below also needs playingPlaylist, so no
                    // row gets a playing status then.
                    if (playingPlaylist) {
                        track = activity.audioService.getCurrentItem();
                    } else {
                        track = AudioItem.empty();
                    }
                    final int trackCount = activity.playlist.size();
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        final AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            final String fromUri = item.uri;
                            // A row is the current track when both URIs exist and their normalized
                            // forms match, ignoring case.
                            final boolean playingCurrent =
                                    track != null &&
                                            item.uri != null &&
                                            track.uri != null &&
                                            AudioItem.normalizeUri(item.uri).
                                                    equalsIgnoreCase(AudioItem.normalizeUri(track.uri));
                            if (activity.cacheService.hasItem(fromUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A row flagged as cached whose file is missing, or whose media is
                                // unavailable, is marked not downloaded. A DOWNLOADED status
                                // without the flag is confirmed when the file exists and otherwise
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    // the item says it's cached but the file isn't there
                                    if (!(mediaAvailable && activity.isCachedFile(cacheItem.path))) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mediaAvailable && activity.isCachedFile(cacheItem.path)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }

                                final CacheItem.Status status = cacheItem.status;
                                // A queued download starts on WiFi only for downloadable tracks
                                // that are not live streams.
                                if (onWiFi && status == CacheItem.Status.QUEUED) {
                                    // start queued downloads when on WiFi
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING)
                                        && (!playingPlaylist || !playingCurrent)) {
                                    // the track isn't being played any more
                                    activity.cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                            // show the player's state on the current track
                            if (playingPlaylist && playingCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    final int trackCount = activity.playlist.size();
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        final AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (mediaAvailable && activity.isCachedFile(cacheItem.path)) {
                                        continue;
                                    }
                                    // the item says it's cached but the file isn't there
                                    activity.cacheService.setDownloaded(fromUri, false);
                                } else {
                                    // Rows whose entry is neither flagged cached nor DOWNLOADED
                                    // are left unchanged.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaAvailable && activity.isCachedFile(cacheItem.path)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.Status.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * A cancelled task does not redraw. result carries the Boolean from doInBackground.
         */
        @Override
        protected void onPostExecute(Object result) {
            // if the sync changed any cache status then update the view
            if (!isCancelled() && ((Boolean) result) && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
