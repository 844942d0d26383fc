/*
 * Starts AudioCacheService with intents inside a ServiceHost, lets the host settle so background
 * work and broadcasts finish, then checks the latest broadcast of each kind, the service's cache
 * state and the files on disk. downloadMusic is the shared setup for most tests: it starts the
 * local server that MUSIC points at and removes any file left at the generated path, so the
 * request really downloads. One test serves an HTML page from a JDK HttpServer on a free port, and
 * tearDown stops that server.
 */
package com.welvilor.orgdangdut2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.welvilor.orgdangdut2018.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * AudioCacheService driven through its intent actions, with FileDownloader, AudioCacheSaver and
 * AudioCacheLoader run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String MUSIC = "http://localhost:8800/music1.mp3";
    private static final String BROADCAST = "com.welvilor.orgdangdut2018.AudioCache.broadcast.";

    private ServiceHost host;
    private HttpServer server;

    @Before
    public void setUp() {
        // A new host for each test keeps services and recorded broadcasts from carrying over
        // between tests.
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        // Only the HTML test creates a server, so it is null in all the other tests.
        if (server != null) {
            server.stop(0);
        }
    }

    private void send(String action, String extra, String value) {
        // Settling after each start means the assertions that follow see finished work and
        // broadcasts that have already been delivered.
        host.app.startService(new Intent(action, null, host.app, AudioCacheService.class).putExtra(extra, value));
        host.settle();
    }

    /** The latest AudioCache broadcast of that name, or null. */
    private Intent broadcast(String name) {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Broadcasts build up over a test, so the list is searched from the end; in
        // downloadStoresTheServersBytes the second request must find the newer ALREADY_IN_CACHE.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private AudioCacheService downloadMusic() throws Exception {
        ServiceHost.startStation();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A file left by an earlier run would make the service answer ALREADY_IN_CACHE instead of
        // downloading.
        new File(cache.generatePath(MUSIC)).delete();
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_URI, MUSIC);
        return cache;
    }

    @Test
    public void loadingAMissingFileGivesAnEmptyCache() {
        // Setting an entry first shows that loading a missing file clears the cache rather than
        // leaving earlier entries in place.
        host.service(AudioCacheService.class).setStatus(MUSIC, CacheState.READY);

        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "none.dat");

        assertEquals("none.dat", broadcast("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertNull(broadcast("ERROR"));
        assertFalse(host.service(AudioCacheService.class).contains(MUSIC));
    }

    @Test
    public void downloadStoresTheServersBytes() throws Exception {
        AudioCacheService cache = downloadMusic();

        Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(MUSIC, downloaded.getStringExtra(AudioCacheService.EXTRA_URI));
        String path = downloaded.getStringExtra("com.welvilor.orgdangdut2018.extra.TO_PATH");
        // The saved bytes must equal the stub file the local server sends for MUSIC.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/station/music1.mp3")), Files.readAllBytes(Paths.get(path)));
        assertTrue(cache.isDownloaded(MUSIC));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(MUSIC));

        // A second request for a URI that is already downloaded is answered with ALREADY_IN_CACHE
        // instead of a new download.
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_URI, MUSIC);
        assertEquals(MUSIC, broadcast("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_URI));
    }

    @Test
    public void htmlAnswerIsAnErrorAndKeepsNoFile() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into uri below.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Status 200 is used so the failure can only come from the text/html content type, not
            // from the HTTP status.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String uri = "http://localhost:" + server.getAddress().getPort() + "/song.mp3";

        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_URI, uri);

        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(broadcast("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertNull(broadcast("DOWNLOADED"));
        assertEquals(CacheState.ERROR, cache.getStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        AudioCacheService cache = downloadMusic();
        String path = cache.getFilePath(MUSIC);

        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_URI, MUSIC);

        assertEquals(path, broadcast("DELETED").getStringExtra("com.welvilor.orgdangdut2018.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(MUSIC));
        assertEquals(CacheState.READY, cache.getStatus(MUSIC));
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsDestroyedStillDeletes() throws Exception {
        AudioCacheService cache = downloadMusic();
        String path = cache.getFilePath(MUSIC);

        // The delete is started directly, and the service is destroyed before the main looper runs
        // the queued work, so DELETED must still arrive after onDestroy.
        assertTrue(cache.deleteCacheFile(MUSIC));
        cache.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(path, broadcast("DELETED").getStringExtra("com.welvilor.orgdangdut2018.extra.TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheKeepsTheDownloadForTheNextService() throws Exception {
        AudioCacheService cache = downloadMusic();
        String path = cache.getFilePath(MUSIC);
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
        assertEquals("saved.dat", broadcast("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        cache.onDestroy();

        // A new host gives a fresh service with empty state, so the download can only be known
        // from saved.dat.
        host = new ServiceHost();
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");

        AudioCacheService next = host.service(AudioCacheService.class);
        assertTrue(next.isDownloaded(MUSIC));
        assertEquals(path, next.getFilePath(MUSIC));
        assertEquals(CacheState.DOWNLOADED, next.getStatus(MUSIC));
    }
}
