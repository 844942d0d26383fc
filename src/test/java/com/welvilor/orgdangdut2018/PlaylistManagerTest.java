/*
 * Runs once per screen's PlaylistManager service, given as the service class plus static accessors
 * for its playlist holder and its saved status. Each test starts the service with action intents
 * named after the screen, lets host.settle run them, and records every broadcast the manager sends
 * through a receiver registered in setUp. Assertions read the short names of those broadcasts, the
 * STATUS extra of the last one, and readStatus. The holder is static, so setUp clears it with
 * null, and the expand test clears it again before loading to show the playlist really comes from
 * the file.
 */
package com.welvilor.orgdangdut2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each screen's playlist manager, driven by the intents its screen sends: expand, save, load back,
 * and the error paths.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the managers read and write; the key name is appended, as in EXTRA
     * + "FILENAME".
     */
    private static final String EXTRA = "com.welvilor.orgdangdut2018.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, used as the maximum age when loading.
     */
    private static final long DAY = 86400000L;

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds the display name, the manager class, the holder setter and getter, the
        // status reader, and the expected tracks as "SOURCE uri title" entries in list order.
        return Arrays.asList(
                new Object[] {"Audio209376", Audio209376_PlaylistManager.class,
                        (Consumer<Playlist>) Audio209376_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audio209376_PlaylistManager::getLoadedPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio209376_PlaylistManager::readStatus,
                        "[ASSET tone1.mp3 Tone 1, ASSET tone2.mp3 Tone 2, ASSET tone3.mp3 Tone 3]"},
                new Object[] {"Audio209381", Audio209381_PlaylistManager.class,
                        (Consumer<Playlist>) Audio209381_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio209381_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio209381_PlaylistManager::readStatus,
                        "[STREAM http://localhost:8800/ Live radio, REMOTE http://localhost:8800/music1.mp3 Music 1,"
                                + " REMOTE http://localhost:8800/music2.mp3 Music 2]"},
                new Object[] {"Audio209384", Audio209384_PlaylistManager.class,
                        (Consumer<Playlist>) Audio209384_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio209384_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio209384_PlaylistManager::readStatus,
                        "[REMOTE http://localhost:8800/episode1.mp3 Episode 1,"
                                + " REMOTE http://localhost:8800/episode2.mp3 Episode 2]"});
    }

    private final String screen;
    private final Class<? extends Service> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> playlist;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final String tracks;
    private final String file;
    private ServiceHost host;
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(String screen, Class<? extends Service> manager, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> playlist, Function<ContextWrapper, PlaylistStatus> status, String tracks) {
        this.screen = screen;
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.playlist = playlist;
        this.status = status;
        this.tracks = tracks;
        // The file name follows from the screen name, e.g. Audio209376_playlist.json in the app's
        // files directory.
        this.file = screen + "_playlist.json";
    }

    @Before
    public void setUp() {
        host = new ServiceHost();
        // Clears the static holder, which would otherwise keep a playlist from an earlier test in
        // the same process.
        setPlaylist.accept(null);
        IntentFilter filter = new IntentFilter();
        // Actions are built as
        // com.welvilor.orgdangdut2018.<screen>.PlaylistManager.broadcast.<name>; only these five
        // are recorded, so received() sees only this manager's replies.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.welvilor.orgdangdut2018." + screen + ".PlaylistManager.broadcast." + broadcast);
        }
        // Adds the DEFAULT category so broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() throws Exception {
        ServiceHost.startStation();
        expand();
        // Expanding with SAVE_AFTER_EXPANDING sends EXPANDED and then SAVED, in that order.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received().toString());
        assertEquals(PlaylistStatus.SAVED, status.apply(host.app));
        Playlist expanded = playlist.get();
        assertEquals(tracks, tracksOf(expanded));

        setPlaylist.accept(null);
        received.clear();
        // With a maximum age of a day, a file written moments ago loads as FRESH.
        load(DAY);
        assertEquals("[PLAYLIST_LOADED]", received().toString());
        assertEquals(PlaylistStatus.FRESH, status.apply(host.app));
        // A different object with the same tracks and id shows the playlist was rebuilt from the
        // file, not kept from memory.
        assertNotSame(expanded, playlist.get());
        assertEquals(tracks, tracksOf(playlist.get()));
        assertEquals(expanded.id, playlist.get().id);
    }

    @Test
    public void missingOrUnreadableFileIsNotLoaded() throws Exception {
        // Nothing has been saved for this screen yet, so the first load finds no file.
        load(DAY);
        assertEquals("[PLAYLIST_NOT_LOADED]", received().toString());
        assertEquals("NOT_FOUND", sentStatus());
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(host.app));

        // Text that is not JSON makes the load fail as ERROR_LOADING rather than NOT_FOUND.
        Files.write(new File(host.app.getFilesDir(), file).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        received.clear();
        load(DAY);
        assertEquals("[PLAYLIST_NOT_LOADED]", received().toString());
        assertEquals("ERROR_LOADING", sentStatus());
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(host.app));
    }

    @Test
    public void fileSavedLongAgoIsStale() throws Exception {
        // A built playlist with only an id is saved, with no expanding step before it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.playlistId = screen + "/playlist";
        setPlaylist.accept(builder.build());
        host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", file));
        host.settle();
        assertEquals("[PLAYLIST_SAVED]", received().toString());
        File saved = new File(host.app.getFilesDir(), file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Moves savedAtMillis back two days, past the one-day maximum, so the next load reports
        // STALE.
        json.put("savedAtMillis", System.currentTimeMillis() - 2 * DAY);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        received.clear();
        load(DAY);
        assertEquals("[PLAYLIST_NOT_LOADED]", received().toString());
        assertEquals("STALE", sentStatus());
        assertEquals(PlaylistStatus.STALE, status.apply(host.app));
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // The holder is still null from setUp, so SAVE has nothing to write and the manager
        // answers ERROR.
        host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", file));
        host.settle();
        assertEquals("[ERROR]", received().toString());
        assertEquals("ERROR_SAVING", sentStatus());
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(host.app));
    }

    @Test
    public void cancelCancelsTheLoadAndExpandBehindIt() {
        // CANCEL is sent first and load's settle runs it before LOAD; the EXPAND after that is
        // cancelled too, so one cancel covers both.
        host.app.startService(intent("CANCEL"));
        load(DAY);
        assertEquals("[ERROR]", received().toString());
        assertEquals("CANCELLED_LOADING", sentStatus());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(host.app));

        received.clear();
        expand();
        assertEquals("[ERROR]", received().toString());
        assertEquals("CANCELLED_EXPANDING", sentStatus());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(host.app));
    }

    private Intent intent(String action) {
        // Explicit intent with both the action name and the manager class, so startService reaches
        // that service.
        return new Intent("com.welvilor.orgdangdut2018." + screen + ".PlaylistManager.action." + action, null, host.app, manager);
    }

    /** As the screen's expandPlaylist: a fresh playlist in the holder, the arrays named, save after. */
    private void expand() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        // Id built from the screen name; substring(5) drops the first five characters, so
        // "Audio209376" gives "209376".
        builder.playlistId = screen + "/playlist_686053_611519_" + screen.substring(5);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        setPlaylist.accept(builder.build());
        // The extras give the resource ids of the four track arrays, the file to write, and ask
        // for a save once expanding ends.
        host.app.startService(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.settle();
    }

    private void load(long maxAge) {
        host.app.startService(intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.settle();
    }

    private int array(String name) {
        // Looks up arrays such as Audio209376_track_files by name; getIdentifier returns 0 when no
        // such array exists.
        return host.app.getResources().getIdentifier(screen + "_track_" + name, "array", host.app.getPackageName());
    }

    private List<String> received() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the part after the last dot, so a full action becomes e.g.
            // PLAYLIST_SAVED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private String sentStatus() {
        // Reads the STATUS extra of the last broadcast; fails with an exception if none arrived.
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private static String tracksOf(Playlist p) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            // Each entry as source, uri and title; List.toString joins them into the form the
            // parameters give.
            items.add(p.getItem(i).source + " " + p.getItem(i).uri + " " + p.getItem(i).title);
        }
        return items.toString();
    }
}
