/*
 * Drives the audio screen's track-info action end to end. A local HttpServer listens on the port
 * of the live stream's address and answers its status page, while the requests counter records how
 * often that page is fetched. Each test launches the screen, picks the track-info item for one
 * row, lets the device settle and reads the shown dialog's text views. The request count shows
 * that a result is reused instead of fetched again and that a cancelled fetch never reaches the
 * server; the @After method stops any server so the next test can bind the same port.
 */
package com.MivaZo.SmoothJazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The context menu's "track info" on the sample tracks: 0 an asset, 1 the live stream at
 * http://localhost:8765/live, 2 a remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The comma-separated body the status is read from; assertStreamStatus expects 12, 9, 40, 100
     * and 128 in its listener and bitrate lines, and all text after the sixth comma, its own
     * commas included, as the second part of the title.
     */
    private static final String STATUS_PAGE =
            "<html><body>12,1,40,100,9,128,Miles Davis - So What, Live, 1959</body></html>";

    private final Device device = new Device();
    /**
     * Atomic because the server's handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @After
    public void stopServer() {
        // Null in tests that never call serve.
        if (server != null) {
            // Stopping at once frees port 8765 for the next test's serve.
            server.stop(0);
        }
    }

    /** The stream's server: answers /7.html with the page, or 404 when page is null. */
    private void serve(String page) throws IOException {
        // Bound to the loopback address and port of the live stream's URL; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // Only status-page requests are counted, whatever response they get.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            if (status) {
                requests.incrementAndGet();
            }
            boolean found = page != null && status;
            byte[] body = found ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer there is no body, so every path other than /7.html,
            // and every path when page is null, gets an empty 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Long-presses the track's row and picks "track info" from the menu it builds. */
    private static void askTrackInfo(Audio69755 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Builds the row's context menu directly, as a long press would, then hands the first item
        // in group 6 to the activity's selection handler.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no track info item");
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null for a view that is not visible, so an expected null checks that a section is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertBasicInfo(String title, String description) {
        Dialog dialog = shownDialog();
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(description, text(dialog, R.id.description_text));
        // Basic info keeps the server-status section hidden.
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    private static void assertStreamStatus() {
        Dialog dialog = shownDialog();
        assertEquals("Smooth Jazz Live\n\nMiles Davis - So What, Live, 1959",
                text(dialog, R.id.title_text));
        assertEquals("The stream is online\n12 listeners (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsServerStatus() throws IOException {
        serve(STATUS_PAGE);
        Audio69755 screen = device.launch().get();
        askTrackInfo(screen, 1);
        device.settle();
        assertStreamStatus();
        // One track-info action makes exactly one status request.
        assertEquals(1, requests.get());
    }

    @Test
    public void streamWithoutStatusPageShowsBasicInfoAndIsNotAskedAgain() throws IOException {
        serve(null);
        Audio69755 screen = device.launch().get();
        askTrackInfo(screen, 1);
        device.settle();
        assertBasicInfo("Smooth Jazz Live", "The live stream");
        assertEquals(1, requests.get());

        // Asking again after dismissing sends no second request, because the 404 outcome is kept
        // for this stream.
        shownDialog().dismiss();
        askTrackInfo(screen, 1);
        device.settle();
        assertBasicInfo("Smooth Jazz Live", "The live stream");
        assertEquals(1, requests.get());
    }

    @Test
    public void pageThatIsNotAStatusShowsBasicInfo() throws IOException {
        serve("<html><body>Not found here</body></html>");
        Audio69755 screen = device.launch().get();
        askTrackInfo(screen, 1);
        device.settle();
        assertBasicInfo("Smooth Jazz Live", "The live stream");
    }

    @Test
    public void assetTrackShowsItsTitleTag() throws IOException {
        // Gives the asset a title tag; the dialog's title text is the track title, a blank line,
        // then the tag.
        Device.tag(device.asset, "Blue Hour");
        Audio69755 screen = device.launch().get();
        askTrackInfo(screen, 0);
        device.settle();
        assertEquals("Smooth Evening\n\nBlue Hour", text(shownDialog(), R.id.title_text));
    }

    @Test
    public void fileWithoutTagsShowsBasicInfo() {
        Audio69755 screen = device.launch().get();
        askTrackInfo(screen, 2);
        device.settle();
        assertBasicInfo("Late Night", "A track to download and keep");
    }

    @Test
    public void secondTrackInfoShowsTheSecondTrack() throws IOException {
        serve(STATUS_PAGE);
        Audio69755 screen = device.launch().get();
        askTrackInfo(screen, 1);
        device.settle();
        assertStreamStatus();
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();

        askTrackInfo(screen, 2);
        device.settle();
        assertBasicInfo("Late Night", "A track to download and keep");
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws IOException {
        serve(STATUS_PAGE);
        Audio69755 screen = device.launch().get();
        askTrackInfo(screen, 1);
        // Idling only the main looper shows the progress dialog before the fetch has run.
        shadowMainLooper().idle();
        Dialog progress = shownDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        device.settle();
        assertFalse(progress.isShowing());
        // The progress dialog is still the latest one, so no result dialog followed, and the
        // server saw no request.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals(0, requests.get());
    }

    /** Rotates the screen: the activity's saved state brings its managed dialogs back. */
    private void rotate(ActivityController<Audio69755> controller) {
        // recreate destroys and rebuilds the activity through its saved state; settling afterwards
        // lets pending work reach the new instance.
        controller.recreate();
        device.settle();
    }

    @Test
    public void dialogAndRunningFetchSurviveRecreation() throws IOException {
        serve(STATUS_PAGE);
        ActivityController<Audio69755> controller = device.launch();
        askTrackInfo(controller.get(), 1);
        shadowMainLooper().idle();
        // The fetch has been started but has not finished when the activity is rebuilt, yet its
        // status still appears on the new screen.
        rotate(controller);
        assertStreamStatus();

        rotate(controller);
        assertStreamStatus();
        // Two recreations still make one request, so the restored dialog reuses the fetched
        // result.
        assertEquals(1, requests.get());
    }
}
