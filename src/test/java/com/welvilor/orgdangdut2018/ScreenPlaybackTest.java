/*
 * Runs every test once per screen, with its action bar title and its track titles in list order.
 * setUp starts the station, builds a ServiceHost whose AudioService the screens bind to, and opens
 * the screen; every action then calls host.settle so the service and the screen agree before
 * checks. Rows are found by laying the RecyclerView out at 480 wide, and the options menu is
 * rebuilt through onCreateOptionsMenu and onPrepareOptionsMenu so check marks match the action
 * bar's. assertPlaying checks the state, the service's current item, the title view and which row
 * is activated all at once.
 */
package com.welvilor.orgdangdut2018;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playback jobs of each audio screen, driven through its views and options menu against the
 * real AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {

    /**
     * {1} names each run by its title, e.g. Tones.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio209376.class, "Tones", new String[] {"Tone 1", "Tone 2", "Tone 3"}},
                {Audio209381.class, "Radio", new String[] {"Live radio", "Music 1", "Music 2"}},
                {Audio209384.class, "Podcast", new String[] {"Episode 1", "Episode 2"}},
        });
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private final String title;
    private final String[] tracks;
    private ServiceHost host;
    private AudioService service;
    /**
     * Kept so a test can drive the screen's lifecycle by hand, such as stopping or destroying it.
     */
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity screen;

    public ScreenPlaybackTest(Class<? extends AppCompatActivity> screenClass, String title, String[] tracks) {
        this.screenClass = screenClass;
        this.title = title;
        this.tracks = tracks;
    }

    @Before
    public void openScreen() throws Exception {
        ServiceHost.startStation();
        host = new ServiceHost();
        service = host.service(AudioService.class);
        open();
    }

    @Test
    public void opensWithItsPlaylistAndPlaysTheFirstTrack() {
        assertEquals(title, screen.getSupportActionBar().getTitle());
        List<String> rows = new ArrayList<>();
        // 800 pixels is tall enough for every row, so the child count equals the track count.
        RecyclerView list = layoutList(800);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(Arrays.asList(tracks), rows);
        // Opening a screen plays its first track without any tap.
        assertPlaying(0);
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        row(1).performClick();
        host.settle();
        assertPlaying(1);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        // Plays for a second first so there is a position to keep across the pause.
        idle(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        int pausedAt = service.getPosition();
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Half a second later the time view has flipped, and after another half second it is back:
        // it blinks while paused.
        idle(500);
        assertNotEquals(shown, time.getVisibility());
        idle(500);
        assertEquals(shown, time.getVisibility());

        click(R.id.play);
        assertPlaying(0);
        // Resuming continues from the paused position instead of starting the track again.
        assertTrue(service.getPosition() >= pausedAt);
        // While playing, the time stays visible across two blink periods.
        for (int i = 0; i < 2; i++) {
            idle(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        // Closed while paused: the blinking ends with the screen.
        click(R.id.pause);
        // Goes through pause, stop and destroy in lifecycle order; the view object still exists,
        // so any timer left running would keep changing it.
        controller.pause().stop().destroy();
        shown = time.getVisibility();
        for (int i = 0; i < 2; i++) {
            idle(500);
            assertEquals(shown, time.getVisibility());
        }
    }

    @Test
    public void aNewLaunchLeavesThePlayingTrackPlaying() {
        row(1).performClick();
        host.settle();
        // Builds a new activity against the same service; it must show the playing row instead of
        // starting over at row 0.
        open();
        assertPlaying(1);
    }

    @Test
    public void stoppingBeforeTheServiceConnectsUnbindsAndTheNextStartBindsAgain() {
        controller.pause().stop();
        host.settle();
        // create().start() without resume, then stop at once, so the screen ends before settle
        // lets the service connect.
        controller = Robolectric.buildActivity(screenClass).create().start();
        controller.stop();
        // No connection is left bound after the early stop.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        controller.start();
        host.settle();
        // Starting again binds exactly one connection.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void nextAndPreviousMoveTheTrack() {
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        pick(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds.
        assertEquals(ServiceHost.TRACK_MILLIS, bar.getMax());
        // fromUser true marks a drag by the user, which is what makes the screen seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, service.getPosition());
        assertEquals(2000, bar.getProgress());
        // 2000 ms is shown as m:ss, giving 0:02.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleIsSetByButtonAndMenuAndKept() {
        AudioItem playing = service.getCurrentItem();
        pick(R.id.shuffle_mode_on);
        assertShuffle(Playlist.ShuffleMode.SHUFFLE);
        // Turning shuffle on keeps the very same current item object.
        assertSame(playing, service.getPlaylist().getCurrentItem());
        click(R.id.indicator_shuffle);
        assertShuffle(Playlist.ShuffleMode.SEQUENTIAL);
        click(R.id.indicator_shuffle);
        assertShuffle(Playlist.ShuffleMode.SHUFFLE);

        // A new screen reads the kept mode back, so the menu shows it checked.
        open();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        pick(R.id.shuffle_mode_off);
        assertShuffle(Playlist.ShuffleMode.SEQUENTIAL);
    }

    @Test
    public void repeatIsSetByButtonAndMenuAndKept() {
        // The repeat button steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        click(R.id.indicator_repeat);
        assertRepeat(Playlist.RepeatMode.ONE_TRACK);
        click(R.id.indicator_repeat);
        assertRepeat(Playlist.RepeatMode.ALL_TRACKS);
        click(R.id.indicator_repeat);
        assertRepeat(Playlist.RepeatMode.OFF);
        pick(R.id.repeat_mode_single);
        assertRepeat(Playlist.RepeatMode.ONE_TRACK);
        pick(R.id.repeat_mode_all);
        assertRepeat(Playlist.RepeatMode.ALL_TRACKS);

        open();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        pick(R.id.repeat_mode_off);
        assertRepeat(Playlist.RepeatMode.OFF);
    }

    @Test
    public void goToCurrentTrackScrollsToItsRow() {
        int last = tracks.length - 1;
        row(last).performClick();
        host.settle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Room for one row, so the current row can be out of sight.
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, row(0).getHeight()));
        list.scrollToPosition(0);
        host.settle();
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // The last row is out of sight before the menu entry is used.
        assertTrue(rows.findLastVisibleItemPosition() < last);

        pick(R.id.goto_current_track);
        // The current row is now the first fully visible one and is still activated.
        assertEquals(last, rows.findFirstCompletelyVisibleItemPosition());
        assertTrue(rows.findViewByPosition(last).isActivated());
    }

    private void open() {
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        host.settle();
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(tracks[index], service.getCurrentItem().title);
        assertEquals(tracks[index], text(R.id.track_title));
        for (int i = 0; i < tracks.length; i++) {
            assertEquals("row " + i + " marked current", i == index, row(i).isActivated());
        }
    }

    private void assertShuffle(Playlist.ShuffleMode mode) {
        assertEquals(mode, service.getShuffleMode());
        // The mode is kept by name under PLAYLIST_MODE in the AudioActivity preferences, which is
        // how a new screen gets it back.
        assertEquals(mode.name(), preferences().getString("PLAYLIST_MODE", null));
    }

    private void assertRepeat(Playlist.RepeatMode mode) {
        assertEquals(mode, service.getRepeatMode());
        // Repeat mode is kept the same way, by name under REPEAT_MODE.
        assertEquals(mode.name(), preferences().getString("REPEAT_MODE", null));
    }

    private android.content.SharedPreferences preferences() {
        return screen.getSharedPreferences("com.welvilor.orgdangdut2018.AudioActivity", 0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /** The options menu as the action bar builds it before showing it. */
    private Menu menu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu is where the check marks for the current modes get set.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void pick(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
        host.settle();
    }

    private RecyclerView layoutList(int height) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measures and lays out the list at 480 by the given height on every call, so holders
        // exist for the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private View row(int index) {
        // Lays the list out again at 800 before looking up the row; a position with no laid-out
        // holder gives null and throws here.
        return layoutList(800).findViewHolderForAdapterPosition(index).itemView;
    }
}
