/*
 * Robolectric tests of the audio cache service, driven through the Audio69755 screen's context
 * menu or by calling the service directly, against a local HTTP server on port 8765. Each test
 * gets a fresh Device, cleared static caches and a receiver that records the last segment of each
 * cache broadcast action. The server sends a file in two parts, and with hold set it stops after
 * the first 1000 bytes until release is counted down. This lets a test see a download while it is
 * running. Device.settle and until run the looper, started services and AsyncTasks between steps.
 */
package com.MivaZo.SmoothJazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Served by the local server; its last path segment becomes the cached file's name,
     * late_night.mp3.
     */
    private static final String URL = "http://localhost:8765/late_night.mp3";
    private static final String PAGE = "http://localhost:8765/page.html";
    /**
     * Its length is the Content-Length sent, the expected file size and the expected progress
     * maximum, 100000.
     */
    private static final byte[] BODY = new byte[100000];
    private final Device device = new Device();
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Counted down once, in a test or in tearDown, so a held server thread never waits out its
     * full ten seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * volatile because hold is read and accept is written on the server's executor threads.
     */
    private volatile boolean hold;
    private volatile String accept;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The static caches outlive a test: each test starts without them, as a fresh process.
        for (String name : new String[]{"audio_cache.dat", "Audio69755_cache.dat", "other.dat"}) {
            AudioCacheService.putCache(name, null);
        }
        NetworkUtils.init(device.app);
        service = device.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Full actions are "com.MivaZo.SmoothJazz.AudioCache.broadcast." plus the result; the
        // receiver keeps only the part after the last dot, e.g. "SAVED".
        for (String result : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "DELETED"}) {
            filter.addAction("com.MivaZo.SmoothJazz.AudioCache.broadcast." + result);
        }
        // Every category of an intent must be in the filter, so this lets broadcasts that carry
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The file comes in two parts; with hold set, the second waits for release.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/late_night.mp3") && !path.equals("/page.html")) {
                // -1 as the length means a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // page.html is answered as HTML, which the service must treat as a failed download.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // The full length is declared before any bytes, so the client knows the total while
            // the body is held.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1000 bytes are flushed, so the client sees progress above 0 while the
                // rest waits.
                out.write(BODY, 0, 1000);
                out.flush();
                if (hold) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(BODY, 1000, BODY.length - 1000);
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interrupt is wrapped.
                throw new java.io.IOException(e);
            }
        });
        // A cached pool keeps a held exchange from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        // Released before stopping, so a held handler can finish instead of blocking the shutdown.
        release.countDown();
        server.stop(0);
    }

    private void select(ActivityController<Audio69755> screen, int group, int position) {
        // The menu item carries the group and, as its id, the position; the screen's
        // onContextItemSelected reads them from it.
        screen.get().onContextItemSelected(new RoboMenu(screen.get()).add(group, position, 0, ""));
        device.settle();
    }

    // The screen goes to the background and back: it unbinds the cache service and binds it again.
    private void rebind(ActivityController<Audio69755> screen) {
        // Pausing and stopping unbind the cache service, and restarting and resuming bind it
        // again, which runs the screen's binding work once more.
        screen.pause().stop().restart().resume();
        device.settle();
    }

    @Test
    public void downloadSavesTheFileAndTheCache() throws Exception {
        hold = true;
        ActivityController<Audio69755> screen = device.launch();
        select(screen, 12, 2);
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the first 1000 bytes show as progress while the rest is held.
        device.until(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(BODY.length, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        release.countDown();
        // SAVED comes after the download finishes, once the cache file has been written.
        device.until(() -> broadcasts.contains("SAVED"));

        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertEquals("audio/*", accept);
        CacheItem item = service.getItem(URL);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        File file = new File(service.getFilePath(URL));
        assertEquals(new File(service.getCacheDirectory(), "late_night.mp3"), file);
        assertEquals(BODY.length, file.length());
        assertTrue(AudioCacheLoader.readFile(device.app, "audio_cache.dat").isCached(URL));

        // Asking again for a cached track gives ALREADY_IN_CACHE and does not put the service in
        // the foreground.
        select(screen, 12, 2);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue("no download, no foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnError() {
        service.requestDownload(PAGE);
        device.until(() -> service.getItem(PAGE).status == CacheItem.Status.ERROR);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(service.isCached(PAGE));
        // A failed download leaves no file behind.
        assertFalse(new File(service.getFilePath(PAGE)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        hold = true;
        ActivityController<Audio69755> screen = device.launch();
        select(screen, 12, 2);
        // Cancel is sent only once the download runs; release then lets the server finish writing
        // the body.
        device.until(() -> service.getItem(URL).status == CacheItem.Status.DOWNLOADING);
        select(screen, 13, 2);
        release.countDown();
        device.until(() -> service.getItem(URL).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(URL));
        assertFalse(new File(service.getFilePath(URL)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        ActivityController<Audio69755> screen = device.launch();
        select(screen, 12, 2);
        device.until(() -> service.isCached(URL));
        File file = new File(service.getFilePath(URL));
        select(screen, 19, 2);
        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(URL));
        assertEquals(CacheItem.Status.READY, service.getItem(URL).status);
    }

    @Test
    public void saveAndLoadTheCacheFile() throws Exception {
        service.switchCache("other.dat", false);
        device.settle();
        // other.dat does not exist yet
        assertEquals(List.of("ERROR"), broadcasts);
        service.setStatus(URL, CacheItem.Status.QUEUED);
        device.app.startService(new Intent("com.MivaZo.SmoothJazz.AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class));
        device.settle();
        assertTrue(broadcasts.contains("SAVED"));
        // Changed after the save, so QUEUED after the load shows it was read back from the file.
        service.setStatus(URL, CacheItem.Status.ERROR);
        device.app.startService(new Intent("com.MivaZo.SmoothJazz.AudioCache.action.LOAD_CACHE", null, device.app, AudioCacheService.class));
        device.settle();
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(URL).status);
    }

    @Test
    public void bindingMergesTheScreensCacheFileOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFileName(URL, "late_night.mp3");
        old.setDownloaded(URL, true);
        writeCacheFile("Audio69755_cache.dat", old);
        ActivityController<Audio69755> screen = device.launch();
        // Launching binds the service to audio_cache.dat, merges the screen's own cache file into
        // it and deletes that file.
        assertEquals("audio_cache.dat", service.currentFile);
        assertTrue(service.isCached(URL));
        assertFalse(device.app.getFileStreamPath("Audio69755_cache.dat").exists());
        service.saveCache("audio_cache.dat");
        device.settle();
        assertTrue(AudioCacheLoader.readFile(device.app, "audio_cache.dat").isCached(URL));

        // The rewritten old file now holds PAGE; after the rebind it is left in place and PAGE is
        // not merged, so the merge runs once.
        old.setDownloaded(PAGE, true);
        writeCacheFile("Audio69755_cache.dat", old);
        rebind(screen);
        assertTrue(device.app.getFileStreamPath("Audio69755_cache.dat").exists());
        assertFalse(service.hasItem(PAGE));
    }

    @Test
    public void updaterRecordsADownloadOfAnotherCacheAndAutoplays() throws Exception {
        hold = true;
        ActivityController<Audio69755> screen = device.launch();
        select(screen, 11, 2);
        device.until(() -> service.getItem(URL).status == CacheItem.Status.DOWNLOADING);
        // While the download is held, the cache is saved, closed and replaced by other.dat; once
        // released, the finished download is still recorded in audio_cache.dat and not added to
        // the current cache.
        service.saveCache(service.currentFile);
        service.closeCache(service.currentFile);
        service.switchCache("other.dat", false);
        release.countDown();
        AudioService audio = device.service(AudioService.class);
        device.until(() -> audio.getCurrentItem() != null && URL.equals(audio.getCurrentItem().uri));
        assertTrue(AudioCacheLoader.readFile(device.app, "audio_cache.dat").isCached(URL));
        assertFalse(service.hasItem(URL));
    }

    @Test
    public void playPauseRewindAndStopGroups() {
        ActivityController<Audio69755> screen = device.launch();
        AudioService audio = device.service(AudioService.class);
        select(screen, 14, 0);
        device.until(audio::isPlaying);
        select(screen, 16, 0);
        assertTrue(audio.isPaused());
        // A position of 5000 is set after the pause, so the rewind has something to reset to 0.
        service.setItemPosition(URL, 5000);
        select(screen, 18, 2);
        assertEquals(0, service.getItem(URL).position);
        select(screen, 17, 0);
        assertTrue(audio.isStopped());
    }

    @Test
    public void cacheSyncClearsMissingFilesAndMarksThePlayingTrack() {
        ActivityController<Audio69755> screen = device.launch();
        // The record points to gone.mp3, which does not exist, so the sync on the rebind clears
        // its cached flag.
        service.cache.setFileName(URL, "gone.mp3");
        service.setDownloaded(URL, true);
        AudioService audio = device.service(AudioService.class);
        select(screen, 15, 0);
        device.until(audio::isPlaying);
        rebind(screen);
        assertFalse(service.isCached(URL));
        assertEquals(CacheItem.Status.PLAYING, service.getItem("smooth_evening.wav").status);

        select(screen, 14, 1);
        device.until(() -> audio.isPlaying() && audio.isStreaming());
        rebind(screen);
        // After play switches to the stream, the stream's item is STREAMING and the asset's item,
        // keyed by "smooth_evening.wav", becomes STOPPED.
        assertEquals(CacheItem.Status.STREAMING, service.getItem("http://localhost:8765/live").status);
        assertEquals(CacheItem.Status.STOPPED, service.getItem("smooth_evening.wav").status);
    }

    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() throws Exception {
        List<String> deleted = new CopyOnWriteArrayList<>();
        // The listener logs each removal as the key and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(1, (from, to, wasDeleted) -> deleted.add(from + " " + wasDeleted));
        new File(map.getDirectory()).mkdirs();
        map.setFileName(URL, map.createFileName(URL));
        File file = new File(map.getFilePath(URL));
        assertTrue(file.createNewFile());
        // the name in use is not given again
        assertEquals("late_night-1.mp3", map.createFileName("http://other/late_night.mp3"));
        // A second key goes past the capacity of 1, so URL, the oldest, is removed and its file
        // deleted, reported as "URL true".
        map.setStatus(PAGE, CacheItem.Status.QUEUED);
        assertFalse(map.contains(URL));
        assertFalse(file.exists());
        assertEquals(List.of(URL + " true"), deleted);
    }

    private void writeCacheFile(String name, AudioCacheMap map) throws Exception {
        try (FileOutputStream out = new FileOutputStream(device.app.getFileStreamPath(name))) {
            map.write(out);
        }
    }
}
