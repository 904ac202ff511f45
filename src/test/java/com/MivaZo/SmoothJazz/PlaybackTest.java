/*
 * Drives the player screen end to end under Robolectric. Each test gets a fresh Device and
 * activity, then taps rows, clicks buttons or picks menu items. It then checks the AudioService's
 * state, the screen's views and the saved preferences together. Every action helper ends with
 * device.settle(), so the assertions after it see the state the action left. Time moves forward
 * only through advance, which idles the main looper for the given milliseconds before settling;
 * the track-end tests use it with Device.ASSET_DURATION and Device.OTHER_DURATION. Rows are read
 * through the RecyclerView's view holders, so a row must be laid out before row() can return it.
 */
package com.MivaZo.SmoothJazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through the screen: the track list, the controls, the modes, sharing and errors. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Set anew before each test by launch; the controller keeps hold of the activity's lifecycle
     * so a test can stop, restart or recreate the same screen.
     */
    private Device device;
    private ActivityController<Audio69755> controller;
    private Audio69755 screen;

    @Before
    public void launch() {
        device = new Device();
        controller = device.launch();
        screen = controller.get();
    }

    /**
     * Fetched from the device on each call, so it reflects the service as it is at that moment.
     */
    private AudioService service() {
        return device.service(AudioService.class);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this throws
     * for a row scrolled out of view; the go-to-current test checks the list directly for that
     * reason.
     */
    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns an empty string for a view that is not VISIBLE, so an expected "" covers both an
     * empty text and a hidden field, such as the blinking time or an empty row state.
     */
    private String text(View view, int id) {
        TextView textView = view.findViewById(id);
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : "";
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        device.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        device.settle();
    }

    private void tap(int position) {
        row(position).performClick();
        device.settle();
    }

    /**
     * Runs whatever the main looper had scheduled within millis; for example, advance(1000) after
     * a tap lets one second of playback pass, so the current time reads 0:01.
     */
    private void advance(int millis) {
        shadowMainLooper().idleFor(Duration.ofMillis(millis));
        device.settle();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Each call consumes one started activity: the share intent, whose EXTRA_TEXT is returned.
     */
    private String shared() {
        menu(R.id.share);
        return shadowOf(device.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        tap(0);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Smooth Evening", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals("Playing", text(row(0), R.id.track_row_state));
        assertEquals("", text(row(1), R.id.track_row_state));

        advance(1000);
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
        // Progress is in milliseconds, so dividing by 1000 gives whole seconds; any progress from
        // 1000 to 1999 gives 1.
        assertEquals(1, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pausePlayAgainAndStop() {
        tap(0);
        // The service's last foreground notification carries the playing track's title.
        assertEquals("playing on in the foreground", "Smooth Evening", shadowOf(service())
                .getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        advance(500);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertTrue(visible(R.id.play));
        assertEquals("Paused", text(row(0), R.id.track_row_state));
        // While paused the current time blinks: it is hidden after a further 500 ms and shown
        // again 500 ms later.
        advance(500);
        assertFalse("the paused time blinks", visible(R.id.time_current));
        advance(500);
        assertTrue(visible(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        // The position includes the 500 ms played before the pause, so playback continued from
        // there instead of starting again at zero.
        assertTrue("resumed, not restarted", service().getPosition() >= 500);
        assertTrue(visible(R.id.pause));

        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertFalse(service().hasTrack());
        assertTrue(visible(R.id.play));
        assertEquals("", text(row(0), R.id.track_row_state));
    }

    @Test
    public void playWithNoTrackChosenStartsTheFirstAndAPauseWhileBufferingStopsIt() {
        // Reports OTHER_DURATION for every source with a 1000 ms preparation delay, so the first
        // track stays in Preparing long enough for the pause to land while it buffers.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Device.OTHER_DURATION, 1000));
        click(R.id.play);
        assertEquals(AudioService.State.Preparing, service().getState());
        assertEquals("Smooth Evening", service().getCurrentItem().title);
        click(R.id.pause);
        advance(1000);
        // Once the 1000 ms preparation has passed, a pause made while preparing ends in Stopped,
        // not Paused.
        assertTrue(service().isStopped());
        click(R.id.play);
        advance(1000);
        assertTrue(service().isPlaying());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingTrackElseSaysNoneIsPlaying() {
        // With nothing played yet, the menu item only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        tap(2);
        // a list one row high
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Shrinking the list to one row's height leaves row 2 off screen, so its view holder is
        // null until the menu item scrolls the list to it.
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, row(0).getHeight()));
        advance(100);
        assertNull(list.findViewHolderForAdapterPosition(2));
        menu(R.id.goto_current_track);
        advance(100);
        assertNotNull(list.findViewHolderForAdapterPosition(2));
    }

    @Test
    public void previousAndNextMoveTheListWhenNotPlayingAndThePlayerWhenPlaying() {
        // With nothing playing, each next only moves the selection one row: from no selection, two
        // nexts activate row 1, and in the share test three reach row 2.
        click(R.id.next);
        click(R.id.next);
        assertTrue(service().isStopped());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        tap(0);
        click(R.id.next);
        assertEquals("Smooth Jazz Live", service().getCurrentItem().title);
        // Track 1 is the stream, which the service reports through isStreaming.
        assertTrue(service().isStreaming());
        assertEquals("Smooth Jazz Live", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Playing", text(row(1), R.id.track_row_state));
        click(R.id.prev);
        assertEquals("Smooth Evening", service().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItemsSetTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // The modes are saved in the screen's shared preferences under PLAYLIST_MODE and
        // REPEAT_MODE, as the enum constant names.
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        // Each click on the repeat indicator steps the mode, from OFF to ONE_TRACK and then to
        // ALL_TRACKS, with a toast for each.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        assertEquals("OFF", prefs("REPEAT_MODE"));
    }

    /**
     * Returns null when the key has never been written.
     */
    private String prefs(String key) {
        return screen.getSharedPreferences("com.MivaZo.SmoothJazz.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void atATrackEndTheModesDecideWhatPlays() {
        // off: the next track, and nothing after the last one
        tap(0);
        // Waiting out the first track's whole length ends it; with repeat off, index 1 starts
        // next.
        advance(Device.ASSET_DURATION);
        assertEquals("Smooth Jazz Live", service().getCurrentItem().title);
        tap(2);
        // Track 2 is the last one, so with repeat off its end stops the service.
        advance(Device.OTHER_DURATION);
        assertTrue(service().isStopped());

        menu(R.id.repeat_mode_all);
        tap(2);
        advance(Device.OTHER_DURATION);
        // Repeat all wraps from the last track back to index 0.
        assertEquals("Smooth Evening", service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        menu(R.id.repeat_mode_single);
        // Repeat single starts Smooth Evening again at its end instead of moving on.
        advance(Device.ASSET_DURATION);
        assertEquals("Smooth Evening", service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        // Follows the playlist's own shuffle order, so the test holds for any random order: it
        // starts order[0], waits that track's length (ASSET_DURATION only for index 0) and expects
        // order[1] to play next.
        List<Integer> order = service().getPlaylist().shuffleOrder;
        tap(order.get(0));
        advance(order.get(0) == 0 ? Device.ASSET_DURATION : Device.OTHER_DURATION);
        assertEquals(order.get(1).intValue(), service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
    }

    @Test
    public void comingBackAfterTheNextTrackStartedKeepsItsPlace() {
        tap(0);
        // The next track starts while the screen is stopped; when the screen returns, it must show
        // that track as Playing, not the one it left.
        controller.pause().stop();
        device.settle();
        advance(Device.ASSET_DURATION);
        controller.restart().resume();
        device.settle();
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals("Playing", text(row(1), R.id.track_row_state));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        tap(2);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The drag runs through the middle of the bar's height, from the left edge to half its
        // width, so the progress lands near half the track's length, which is over 60000 ms here.
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, seekBar.getWidth() / 2f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, y, 0));
        device.settle();
        assertTrue(seekBar.getProgress() > 60000);
        // Compared in whole seconds, so the two values may differ within the same second.
        assertEquals(seekBar.getProgress() / 1000, service().getPosition() / 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()),
                text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shareSendsTheNowPlayingTextElseTheCurrentTrackElseTheLabel() {
        // With no track chosen, the share text falls back to the label.
        assertEquals("Listening to Smooth Jazz", shared());

        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        // Three nexts select Late Night without playing it, and the text names that track and its
        // URI.
        assertEquals("Listening to Late Night http://localhost:8765/late_night.mp3", shared());

        tap(1);
        // Once the stream is playing, its now-playing text is shared instead.
        assertEquals("Listening to Smooth Jazz Live http://localhost:8765/live", shared());
    }

    @Test
    public void aLongPressOpensTheTrackMenuWhoseChoicesReachTheScreen() {
        // performLongClick returns true only when the long press was handled; the menu opens as
        // the latest dialog, with Track info first and Share at position 4.
        assertTrue(row(2).performLongClick());
        device.settle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", items.getAdapter().getItem(0).toString());
        assertEquals("Share", items.getAdapter().getItem(4).toString());
        // Picking Share from the dialog must reach the screen and start an ACTION_SEND for track
        // 2, as the options menu does.
        shadowOf(items).performItemClick(4);
        device.settle();
        Intent sent = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Late Night http://localhost:8765/late_night.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTransientFocusLossPausesAndResumesUnlessTheUserStopped() {
        tap(0);
        // Taken from the last audio focus request, so the test can act as the system and send
        // focus changes straight to the service.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        device.settle();
        assertTrue(service().isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.settle();
        assertTrue(service().isPlaying());

        // A stop during the transient loss must win, so the gain afterwards must not start
        // playback again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        menu(R.id.stop);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.settle();
        assertTrue(service().isStopped());
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItThenPlaysTheTrack() {
        // The PLAY names this playlist by id and carries a PendingIntent for the manager's LOAD of
        // the saved file; the service reached through restarted must load that playlist before it
        // can play index 2, Late Night.
        String id = service().getPlaylist().id;
        Device restarted = new Device();
        Intent play = new Intent("com.MivaZo.SmoothJazz.audio.action.PLAY", null, device.app, AudioService.class)
                .putExtra("com.MivaZo.SmoothJazz.extra.TRACK_INDEX", 2)
                .putExtra("com.MivaZo.SmoothJazz.extra.PLAYLIST_ID", id)
                .putExtra("com.MivaZo.SmoothJazz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 1,
                        Audio69755_PlaylistManager.buildLoadIntent(device.app, "Audio69755_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE));
        device.app.startService(play);
        restarted.settle();
        AudioService service = restarted.service(AudioService.class);
        assertEquals(id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Late Night", service.getCurrentItem().title);
    }

    @Test
    public void theAutoPlayTrackExtraStartsThatTrack() {
        // The AutoPlayTrack extra of 2 makes this second screen start Late Night as it launches.
        Intent intent = new Intent(device.app, Audio69755.class).putExtra("AutoPlayTrack", 2);
        ActivityController<Audio69755> controller = device.launch(intent);
        Audio69755 second = controller.get();
        assertTrue(service().isPlaying());
        assertEquals("Late Night", service().getCurrentItem().title);
        assertEquals("Late Night", text(second.getWindow().getDecorView(), R.id.track_title));

        // a rotation plays nothing again
        shadowOf(second).clickMenuItem(R.id.stop);
        device.settle();
        // Recreating the activity keeps the same intent, so the service must stay stopped after
        // the earlier stop, and the extra is acted on only once.
        controller.recreate();
        device.settle();
        assertTrue(service().isStopped());
    }

    @Test
    public void aPlayerErrorIsRetriedThenReachesTheTitle() {
        // Collects the shadow of every MediaPlayer created from here on, so each error can be
        // raised on the newest one.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        tap(1);
        // what a MediaPlayer reports for a call in a wrong state, three times retried
        for (int retry = 0; retry < 3; retry++) {
            // Raised on the latest player created, the one in use after each retry.
            players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -38);
            device.settle();
            assertTrue(service().isPlaying());
        }
        // A fourth error, after three retries, stops the service and puts the failure in the
        // title.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -38);
        device.settle();
        assertTrue(service().isStopped());
        assertEquals("Unable to play Smooth Jazz Live",
                text(screen.getWindow().getDecorView(), R.id.track_title));
    }
}
