/*
 * Checks the live-stream row of the screens through its context menu against two HTTP sources: the
 * station at localhost:8800, and a local server that answers 404 on /7.html and counts each
 * request. Each test opens a screen, picks an entry with ScreenMenuTest.pick, then calls
 * host.settle so the background fetch and its UI update finish before the assertions. The two
 * failure tests rewrite the row's AudioItem uri to point at the 404 server, ask for track info
 * twice and expect only one request to reach it.
 */
package com.welvilor.orgdangdut2018;

import static com.welvilor.orgdangdut2018.ScreenMenuTest.allowWriteSettings;
import static com.welvilor.orgdangdut2018.ScreenMenuTest.pick;
import static com.welvilor.orgdangdut2018.ScreenMenuTest.read;
import static com.welvilor.orgdangdut2018.ScreenMenuTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The rules for a live stream's row: its track info comes from the station's 7.html, a station
 * whose 7.html is bad is not asked again, and it cannot be set as a sound.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamMenuTest {

    /**
     * Adapter position of the live stream on the screens used here; item() and every pick read
     * this row.
     */
    private static final int STREAM_ROW = 0;

    private ServiceHost host;
    /** A station without a status page: it answers 404 to every request and counts them. */
    private HttpServer badStation;
    /**
     * Written by the 404 handler on the server's own thread and read by the test thread, hence
     * atomic; JUnit makes a new instance per test, so it starts at zero each time.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The station must be up before the screen opens, since the first test also reads its
        // 7.html directly through stationStatus.
        ServiceHost.startStation();
        host = new ServiceHost();
        // Port 0 lets the system choose a free port, read back later with getAddress().getPort();
        // binding to loopback keeps it on this machine.
        badStation = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        badStation.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            // A length of -1 sends no body; 404 is the code the Audio209376 test expects to see in
            // its toast.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        badStation.start();
    }

    @After
    public void tearDown() {
        // Stops without delay so the port and server threads are freed before the next test
        // creates its own server.
        badStation.stop(0);
    }

    @Test
    public void liveStreamInfoShowsTheStationsListenersBitrateAndSong() throws Exception {
        Activity activity = open(Audio209381.class);
        // The listener count may change between reads, so the status is taken before and after the
        // fetch and either snapshot is accepted.
        String[] before = stationStatus();

        pick(activity, STREAM_ROW, R.string.audio_context_menu_track_info);
        host.settle();

        String[] after = stationStatus();
        // The track info dialog is looked up by the same dialog id, 2, that ScreenMenuTest uses.
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        String newline = System.getProperty("line.separator");
        // The expected title is the item title, a blank line, then the last status field; the
        // split limit of 7 keeps any commas inside that field.
        assertEquals(item(activity).title + newline + newline + after[6], text(dialog, R.id.title_text));
        String stats = text(dialog, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(listeners(activity, before)) || stats.contains(listeners(activity, after)));
        // Only the after snapshot is used for the bitrate, taken from field 5.
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_bitrate, Integer.parseInt(after[5]))));
    }

    @Test
    public void streamWithBadStatusPageShowsNoStatsAndIsNotAskedAgain() {
        Activity activity = open(Audio209381.class);
        AudioItem stream = item(activity);
        // Changes the adapter's own item in place, so the next fetch goes to the 404 server; the
        // request count of 1 below shows the app asks it for /7.html.
        stream.uri = "http://localhost:" + badStation.getAddress().getPort() + "/";

        pick(activity, STREAM_ROW, R.string.audio_context_menu_track_info);
        host.settle();
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertEquals(stream.title, text(dialog, R.id.title_text));
        // text returns null when the view is hidden, so this checks the stats view is not shown.
        assertNull(text(dialog, R.id.shoutcast_text));
        // Closes the dialog with its positive button so the second pick has to show it again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        pick(activity, STREAM_ROW, R.string.audio_context_menu_track_info);
        host.settle();

        // The dialog comes back but the counter stays at 1: the second track info did not ask the
        // bad station again.
        assertTrue(dialog.isShowing());
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void audio209376ToastsTheStatusPagesHttpErrorAndDoesNotAskAgain() {
        Activity activity = open(Audio209376.class);
        AudioItem item = item(activity);
        // Forced to STREAM because this screen's first row is an asset; without it the track info
        // would not touch the status page.
        item.source = AudioItem.Source.STREAM;
        item.uri = "http://localhost:" + badStation.getAddress().getPort() + "/";

        pick(activity, STREAM_ROW, R.string.audio_context_menu_track_info);
        host.settle();
        pick(activity, STREAM_ROW, R.string.audio_context_menu_track_info);
        host.settle();

        // The expected toast is the error format string filled with the 404 the server sent.
        assertEquals(String.format(activity.getString(R.string.metadata_http_error_http_error), 404),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void liveStreamIsRefusedAsSound() {
        Activity activity = open(Audio209381.class);
        allowWriteSettings(activity, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pick(activity, STREAM_ROW, R.string.audio_context_menu_alarm_sound);

        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // No service was started, so the refusal happens before any work is handed off.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    private Activity open(Class<? extends Activity> screen) {
        // setup() takes the activity through create, start, resume and visible; settle then lets
        // the service binding and playlist work finish.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.settle();
        return activity;
    }

    private static AudioItem item(Activity activity) {
        // Returns the adapter's item itself, so tests that change its fields change what the
        // screen uses.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(STREAM_ROW);
    }

    /** The fields of the stand-in station's SHOUTcast status line, as the station answers now. */
    private static String[] stationStatus() throws Exception {
        // Fetches the page fresh on every call; tags are stripped and the text is split into at
        // most 7 fields, e.g. "5,1,20,100,4,128,Song, Part 2" gives status[6] as "Song, Part 2".
        String page = new String(read(new URL("http://localhost:8800/7.html").openStream()), "UTF-8");
        return page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    }

    private static String listeners(Activity activity, String[] status) {
        // Fields 0 and 4 fill the two numbers of the listeners string.
        return activity.getString(R.string.metadata_current_listeners, Integer.parseInt(status[0]), Integer.parseInt(status[4]));
    }
}
