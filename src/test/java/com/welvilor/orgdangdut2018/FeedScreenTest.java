/*
 * Runs the podcast screen Audio209384 in Robolectric and records each playlist-manager broadcast
 * together with the status stored when it arrives. Each start settles the host so the manager's
 * expand, load and save work finishes before the checks. The tests cover a first start with no
 * saved file, a later start that reads the JSON file, a Refresh that expands again, and a feed URL
 * that fails. The rows are read from a measured and laid-out RecyclerView.
 */
package com.welvilor.orgdangdut2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast screen Audio209384: its feed is expanded by its manager, shown, saved as JSON, loaded
 * from that file on the next start, and expanded again by Refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedScreenTest {

    private static final String BROADCAST = "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.";

    private ServiceHost host;
    /** Each manager broadcast as "ACTION STATUS", the status read when the broadcast arrives. */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Starts the local server that serves the feed and the episodes on localhost:8800.
        ServiceHost.startStation();
        host = new ServiceHost();
        // The current playlist is static, so a playlist left by an earlier test would otherwise be
        // shown without any load or expand.
        Audio209384_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Only these manager actions, with CATEGORY_DEFAULT, are recorded.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status is read when the broadcast is delivered, not when it was sent, so
                // "PLAYLIST_EXPANDED SAVED" means the save had already finished by then.
                received.add(intent.getAction().substring(BROADCAST.length()) + " "
                        + Audio209384_PlaylistManager.readStatus(host.app));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsTheFeedShowsAndSavesIt() throws Exception {
        Audio209384 activity = start().get();
        // With no saved file the load reports NOT_FOUND, and the feed is then expanded and saved.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED SAVED, PLAYLIST_SAVED SAVED]", received.toString());
        assertEquals("[Episode 1, Episode 2]", rows(activity).toString());
        JSONArray tracks = new JSONObject(new String(Files.readAllBytes(
                new File(host.app.getFilesDir(), "Audio209384_playlist.json").toPath()), "UTF-8")).getJSONArray("tracks");
        assertEquals(2, tracks.length());
        assertEquals("http://localhost:8800/episode1.mp3", tracks.getJSONObject(0).getString("uri"));
        assertEquals("http://localhost:8800/episode2.mp3", tracks.getJSONObject(1).getString("uri"));
    }

    @Test
    public void nextStartLoadsTheSavedFile() {
        // The full lifecycle to destroy, followed by settle, lets the first run's save finish
        // before the second start reads the file.
        start().pause().stop().destroy();
        host.settle();
        received.clear();
        Audio209384 activity = start().get();
        // The second start loads the saved file as FRESH and does not expand the feed again.
        assertEquals("[PLAYLIST_LOADED FRESH, PLAYLIST_SAVED SAVED]", received.toString());
        assertEquals("[Episode 1, Episode 2]", rows(activity).toString());
    }

    @Test
    public void refreshExpandsAgain() {
        Audio209384 activity = start().get();
        received.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Before the host settles, Refresh has only started the manager with ACTION_EXPAND.
        assertEquals(Audio209384_PlaylistManager.ACTION_EXPAND, shadowOf(host.app).peekNextStartedService().getAction());
        host.settle();
        assertEquals("[PLAYLIST_EXPANDED SAVED, PLAYLIST_SAVED SAVED]", received.toString());
        assertEquals("[Episode 1, Episode 2]", rows(activity).toString());
    }

    @Test
    public void feedThatFailsBuildsNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio209384/playlist", null);
        String[] none = {};
        // missing.xml does not exist on the local server, so the feed gives no tracks and build
        // returns null.
        assertNull(expander.addTracks(new String[] {"http://localhost:8800/missing.xml"}, none, none, new String[] {"feed"}).build());
    }

    private ActivityController<Audio209384> start() {
        // setup() takes the activity through create, start and resume, and settle lets the
        // manager's work and broadcasts finish before the test checks them.
        ActivityController<Audio209384> controller = Robolectric.buildActivity(Audio209384.class).setup();
        host.settle();
        return controller;
    }

    private static List<CharSequence> rows(Audio209384 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // RecyclerView creates child rows only during layout, so it is measured and laid out at
        // 1080x1920, which is large enough for both rows.
        recycler.measure(1080, 1920);
        recycler.layout(0, 0, 1080, 1920);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
        return titles;
    }
}
