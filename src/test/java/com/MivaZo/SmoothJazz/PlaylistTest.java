package com.MivaZo.SmoothJazz;

import static com.MivaZo.SmoothJazz.Playlist.AdvanceReason.END_OF_TRACK;
import static com.MivaZo.SmoothJazz.Playlist.AdvanceReason.MANUAL;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The playlist model and Audio69755_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL requests, run
 * as the device runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action and broadcast names share this prefix.
     */
    private static final String MANAGER = "com.MivaZo.SmoothJazz.Audio69755.PlaylistManager.";
    private static final String EXTRA = "com.MivaZo.SmoothJazz.PlaylistManager.extra.";
    private static final String FILE = "Audio69755_playlist.json";
    /**
     * One hour in milliseconds: 60 * 60 * 1000.
     */
    private static final long HOUR = 3600000L;
    /**
     * Two entries: the first has a title, and the second has only a file and Length2=-1, which the
     * expand test finds as a live stream.
     */
    private static final String PLS = "[playlist]\nNumberOfEntries=2\nFile1=http://localhost:8765/one\n"
            + "Title1=Jazz One\nFile2=http://localhost:8765/two\nLength2=-1\nVersion=2\n";
    /**
     * Read by the /stations.pls handler on each request; a test reassigns it to change the remote
     * playlist before a refresh.
     */
    private String pls = PLS;

    private Device device;
    private HttpServer server;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // The port is fixed because the expected track URIs use localhost:8765.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/stations.pls", exchange -> send(exchange, pls));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Drops the prefix plus the 10 characters of "broadcast.", so an
                // ...broadcast.ERROR carrying STATUS ERROR_SAVING is recorded as "ERROR
                // ERROR_SAVING".
                broadcasts.add(intent.getAction().substring(MANAGER.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees port 8765 for the next test's server.
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        // The length header is the UTF-8 byte count, not the character count, so a body with
        // multi-byte characters is sent in full.
        exchange.sendResponseHeaders(200, body.getBytes(UTF_8).length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body.getBytes(UTF_8));
        }
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(MANAGER + "action." + action, null, device.app, Audio69755_PlaylistManager.class);
        // A null filename leaves the extra out, which the save test uses to cause ERROR_SAVING.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    /** The EXPAND that Audio69755.expandPlaylist sends, with its empty playlist. */
    private Intent expand() {
        Audio69755_PlaylistManager.setCurrentPlaylist(builder().build());
        // The resource ids name the string arrays of files, titles, descriptions and types;
        // SAVE_AFTER_EXPANDING makes the manager also write the file, so PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED.
        return intent("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio69755_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio69755_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio69755_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio69755_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the manager as the screen does and returns the broadcasts it sent. */
    private List<String> run(Intent intent) {
        // The returned list is a copy, so later broadcasts do not change it.
        broadcasts.clear();
        device.app.startService(intent);
        device.settle();
        return new ArrayList<>(broadcasts);
    }

    private Playlist.PlaylistExpander builder() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(device.app);
        // Every playlist built here has this name; the expand test relies on builder().build().id
        // matching the expanded playlist's id.
        builder.name = "Audio69755/playlist_0";
        return builder;
    }

    /** Builds a playlist from (file, title, type) triples; each description is "about " + title. */
    private Playlist build(String... entries) {
        // Entries come in threes; integer division drops a trailing one or two values, so 8 values
        // give n = 2.
        int n = entries.length / 3;
        // Rows 0 to 3 hold files, titles, descriptions and types, the order addTracks takes them
        // in.
        String[][] arrays = new String[4][n];
        for (int i = 0; i < n; i++) {
            arrays[0][i] = entries[3 * i];
            arrays[1][i] = entries[3 * i + 1];
            arrays[2][i] = "about " + entries[3 * i + 1];
            arrays[3][i] = entries[3 * i + 2];
        }
        return builder().addTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build();
    }

    private Playlist sample() {
        // One local audio file and one remote .pls on the test server, which the expander fetches
        // while building.
        return build("smooth_evening.wav", "Smooth Evening", "audio", "http://localhost:8765/stations.pls", "Jazz", "playlist");
    }

    private static List<Object> titles(Playlist playlist) {
        return playlist.items.stream().map(item -> item.title).collect(Collectors.toList());
    }

    private static List<Object> fields(Playlist p) {
        // Covers every saved field, including the current index and the shuffle order, so a round
        // trip that drops any of them fails.
        return asList(p.id, p.name, p.folder, p.ownerClass, p.source, p.sourceType, p.version, p.shuffleMode,
                p.repeatMode, p.getCurrentIndex(), p.shuffleOrder, p.items);
    }

    @Test
    public void loadReportsFreshStaleNotFoundAndUnreadable() throws Exception {
        // The one-day limit passed as MAX_AGE_MILLISECS.
        long day = 24 * HOUR;
        // No file yet, so the load reports NOT_FOUND.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent("LOAD", FILE)));
        new Playlist.PlaylistLoader(sample()).save(device.app, FILE);
        assertEquals(asList("PLAYLIST_LOADED"), run(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", day)));
        // A load within the age limit records FRESH as the status.
        assertEquals(PlaylistStatus.FRESH, Audio69755_PlaylistManager.readStatus(device.app));

        // saved 25 hours ago: stale for a one-day limit
        Path file = device.app.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), UTF_8));
        // Only the timestamp is moved back 25 hours, so the file still parses but is older than
        // the 24-hour limit.
        Files.write(file, json.put("timestamp", System.currentTimeMillis() - 25 * HOUR).toString().getBytes(UTF_8));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", day)));

        Files.write(file, "not a playlist".getBytes(UTF_8));
        // The file exists but is not JSON, so the load reports ERROR_LOADING rather than
        // NOT_FOUND.
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(intent("LOAD", FILE)));
    }

    @Test
    public void expandResolvesTheRemotePlaylistIntoStreamsAndSavesIt() {
        // a play waiting for this playlist gets the expanded one
        device.app.startService(new Intent("com.MivaZo.SmoothJazz.audio.action.PLAY", null, device.app, AudioService.class)
                .putExtra("com.MivaZo.SmoothJazz.extra.TRACK_INDEX", 3)
                .putExtra("com.MivaZo.SmoothJazz.extra.PLAYLIST_ID", builder().build().id));
        // Index 3 is the first entry taken from the remote playlist, Jazz One, which the service
        // plays once the playlist arrives.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        Playlist playlist = Audio69755_PlaylistManager.getCurrentPlaylist();
        assertEquals("Jazz One", device.service(AudioService.class).getCurrentItem().title);
        assertEquals("Audio69755", playlist.folder);
        // The three resource tracks come first, then the two .pls entries in file order.
        assertEquals(asList("Smooth Evening", "Smooth Jazz Live", "Late Night", "Jazz One", "Jazz Stations"), titles(playlist));
        AudioItem station = playlist.getItem(4);
        // The untitled entry with Length2=-1 becomes a live stream at File2's URI.
        assertEquals("http://localhost:8765/two", station.uri);
        assertTrue(station.type.isLiveStream());
        assertEquals("The stations of the remote playlist", station.description);
    }

    @Test
    public void remotePlaylistsAreResolvedAndOthersBuiltAtOnce() {
        // Two M3U entries: one with an #EXTINF title, and one bare URI after a blank line.
        server.createContext("/jazz.m3u", exchange -> send(exchange,
                "#EXTM3U\n#EXTINF:-1,Cool FM\nhttp://localhost:8765/cool\n\nhttp://localhost:8765/plain?id=2\n"));
        Playlist playlist = build("http://localhost:8765/gone.pls", "Gone", "playlist",
                "http://localhost:8765/jazz.m3u", "Jazz", "playlist", "tune.wav", "Tune", "audio");
        // gone.pls has no handler on the server, so it adds nothing. From jazz.m3u, Cool FM keeps
        // its #EXTINF title and takes the parent's description. The bare URI takes the parent's
        // title, Jazz.
        assertEquals("unreachable left out", asList("Cool FM", "Jazz", "Tune"), titles(playlist));
        assertEquals("http://localhost:8765/plain?id=2", playlist.getUri(1));
        assertEquals("about Jazz", playlist.getItem(0).description);
        // Playlists with the same name count as the same playlist, whatever their items.
        assertTrue(playlist.isSamePlaylist(builder().build()));

        // without a remote playlist nothing is fetched
        server.stop(0);
        assertEquals(asList("Tune", "Live"), titles(build("tune.wav", "Tune", "audio", "http://localhost:1/live", "Live", "stream")));
        assertTrue(Playlist.isExpandable(device.app));
    }

    @Test
    public void saveWritesTheFileAndAMissingFilenameIsAnError() {
        Audio69755_PlaylistManager.setCurrentPlaylist(sample());
        assertEquals(asList("PLAYLIST_SAVED"), run(intent("SAVE", FILE)));
        assertTrue(device.app.getFileStreamPath(FILE).exists());
        // Without FILENAME the save fails and reports ERROR with the status ERROR_SAVING.
        assertEquals(asList("ERROR ERROR_SAVING"), run(intent("SAVE", null)));
    }

    @Test
    public void cancelMakesAQueuedLoadReportCancelled() throws Exception {
        // the manager's worker waits on the remote playlist while a load is queued behind it
        CountDownLatch fetching = new CountDownLatch(1);
        // fetching opens once the handler is entered, and release lets it answer; the 5-second
        // waits keep a broken run from hanging.
        CountDownLatch release = new CountDownLatch(1);
        // Replaces the handler from setUp with one that blocks.
        server.removeContext("/stations.pls");
        server.createContext("/stations.pls", exchange -> {
            fetching.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            send(exchange, PLS);
        });
        // Built directly and driven through onStartCommand, so the four requests queue on its
        // worker in order while the first one is blocked.
        Audio69755_PlaylistManager manager = Robolectric.buildService(Audio69755_PlaylistManager.class).create().get();
        manager.onStartCommand(expand(), 0, 1);
        // Waits until the first EXPAND is inside the fetch, so the LOAD and the second EXPAND
        // queue behind it.
        assertTrue(fetching.await(5, TimeUnit.SECONDS));
        manager.onStartCommand(intent("LOAD", FILE), 0, 2);
        // The expected broadcasts show that the blocked EXPAND, the queued LOAD and even the
        // EXPAND sent after CANCEL all report as cancelled.
        manager.onStartCommand(intent("CANCEL", null), 0, 3);
        manager.onStartCommand(expand(), 0, 4);
        release.countDown();
        // Waits for the three broadcasts, then idles the manager's worker and settles, so nothing
        // is left pending when the list is compared.
        device.until(() -> broadcasts.size() >= 3);
        shadowOf(Device.worker(manager)).idle();
        device.settle();
        assertEquals(asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
    }

    @Test
    public void theAppExpandsOrLoadsItsPlaylistAndRefreshesIt() {
        ActivityController<Audio69755> controller = device.launch();
        Audio69755 screen = controller.get();
        // Five rows: three from the resources and two from the remote playlist; the first start
        // also saves the file.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(device.app.getFileStreamPath(FILE).exists());

        // the second station plays, and the refresh finds the stations in the other order
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(4);
        device.settle();
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        device.settle();
        // The new remote order puts the stream first, so the playing stream, at index 4 before, is
        // found at index 3 after the refresh.
        pls = "[playlist]\nFile1=http://localhost:8765/two\nLength1=-1\nFile2=http://localhost:8765/one\nTitle2=Jazz One\n";
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The item shows an action view while the refresh runs, and loses it when the refresh
        // ends.
        assertNotNull("refreshing", refresh.getActionView());
        device.settle();
        assertNull(refresh.getActionView());
        assertEquals(3, device.service(AudioService.class).getPlaylist().getCurrentIndex());
        // A refresh ends with the playlist saved, so the status is SAVED rather than FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio69755_PlaylistManager.readStatus(device.app));

        // with the remote playlist gone, a new start shows the five saved tracks
        controller.pause().stop().destroy();
        device.settle();
        // Stopped after the screen is destroyed, so the next start cannot fetch and shows the five
        // tracks from the saved file.
        server.stop(0);
        Audio69755 again = device.launch().get();
        assertEquals(5, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void nextPreviousShuffleAndRepeatFollowTheModes() {
        Playlist playlist = build("a", "A", "audio", "b", "B", "audio", "c", "C", "audio");
        // A manual next on a new playlist lands on index 0.
        assertTrue(playlist.next(MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last index with repeat off, an end-of-track next returns false.
        assertFalse("repeat off stops at the end", playlist.next(END_OF_TRACK));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps 2 to 0, and previous wraps 0 back to 2.
        assertTrue(playlist.next(END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // shuffle() fills shuffleOrder with a permutation of the indexes, which the test follows
        // instead of fixed positions.
        playlist.shuffle();
        List<Integer> order = playlist.shuffleOrder;
        assertEquals(new HashSet<>(asList(0, 1, 2)), new HashSet<>(order));
        playlist.setCurrentIndex(order.get(1));
        // In shuffle mode next follows shuffleOrder, from order[1] to order[2]; with repeat off,
        // nothing comes after order[2].
        assertTrue(playlist.next(END_OF_TRACK));
        assertEquals(order.get(2).intValue(), playlist.getCurrentIndex());
        assertFalse(playlist.next(END_OF_TRACK));
        assertTrue(playlist.previous());
        assertEquals(order.get(1).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void aPlaylistSurvivesSaveAndLoad() throws Exception {
        Playlist saved = sample();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        saved.getItem(0).artist = "Miles";
        saved.getItem(0).year = "1959";
        new Playlist.PlaylistLoader(saved).save(device.app, FILE);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(device.app, FILE);
        // A timestamp less than an hour old shows the save stamped the file as it wrote it.
        assertTrue(System.currentTimeMillis() - loader.timestamp < HOUR);
        assertEquals(fields(saved), fields(new Playlist(loader, device.app, (byte) 0)));
    }
}
