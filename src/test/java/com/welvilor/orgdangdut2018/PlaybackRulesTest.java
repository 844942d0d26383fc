/*
 * Drives the screens through row taps and the options menu, then runs the main looper past a
 * track's length so the player completes and AudioService chooses what follows. Each repeat mode
 * is checked at the end of one track or of the whole list, by reading the service's state and
 * current item and the screen's title view together. ServiceHost supplies the app, the service and
 * settle, which every step calls before assertions. The failure case registers an IOException for
 * the remote mp3 with ShadowMediaPlayer before the screen opens, so the first open of that track
 * fails.
 */
package com.welvilor.orgdangdut2018;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * What AudioService does at the end of a track under each repeat mode, and with a track it cannot
 * open, as the user sees it on a screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    private ServiceHost host;
    private AudioService service;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        ServiceHost.startStation();
        host = new ServiceHost();
        // Kept so tests can read playback state straight from the service, next to what the screen
        // shows.
        service = host.service(AudioService.class);
    }

    @Test
    public void theEndOfATrackPlaysTheNext() {
        open(Audio209376.class);
        playToTheEnd();
        assertPlaying("Tone 2");
    }

    @Test
    public void theEndOfTheListStopsWithRepeatOff() {
        open(Audio209376.class);
        // Row 2 is Tone 3, the last of three, so its end is the end of the list.
        tap(2);
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // A stopped service leaves the title view empty.
        assertEquals("", title());
    }

    @Test
    public void theEndOfTheListWrapsWithRepeatAll() {
        open(Audio209376.class);
        pick(R.id.repeat_mode_all);
        tap(2);
        playToTheEnd();
        assertPlaying("Tone 1");
    }

    @Test
    public void theEndOfATrackPlaysItAgainWithRepeatOne() {
        open(Audio209376.class);
        pick(R.id.repeat_mode_single);
        // Row 1 is Tone 2, so repeating one track must keep Tone 2 playing.
        tap(1);
        playToTheEnd();
        assertPlaying("Tone 2");
    }

    @Test
    public void aTrackThatFailsToOpenShowsWhyAndStops() {
        // Registered before the screen opens so the first open of this URL throws; the data source
        // must match how the app sets it, by context and Uri.
        ShadowMediaPlayer.addException(
                DataSource.toDataSource(host.app, Uri.parse("http://localhost:8800/music1.mp3")), new IOException());
        open(Audio209381.class);
        // Row 1 on Audio209381 is Music 1, the track made to fail.
        tap(1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to open the track Music 1", title());
    }

    private void open(Class<? extends Activity> screenClass) {
        screen = Robolectric.buildActivity(screenClass).setup().get();
        host.settle();
    }

    private void assertPlaying(String track) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(track, service.getCurrentItem().title);
        assertEquals(track, title());
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private void playToTheEnd() {
        // Runs the looper 100 ms past TRACK_MILLIS so the completion fires; settle then carries
        // out the move to the next track.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ServiceHost.TRACK_MILLIS + 100));
        host.settle();
    }

    private void tap(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list has no view holders until it is measured and laid out; 480 by 800 holds every
        // row, so findViewHolderForAdapterPosition finds each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void pick(int id) {
        // A fresh MenuBuilder filled by the screen's own onCreateOptionsMenu gives real items with
        // the ids the screen handles.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        host.settle();
    }
}
