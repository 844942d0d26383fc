/*
 * Runs once per screen, each with a row that holds a file, whether its track info shows tags, and
 * the sound type, menu entry and public folder used when setting a sound. Menu entries are chosen
 * by title through pick, which builds the row's context menu as a long press would. Setting a
 * sound goes through both permission steps in order: write settings start refused, the settings
 * screen's result comes back once they are allowed, then the storage permission request is
 * answered as granted. The static helpers pick, allowWriteSettings, text and read are also used by
 * LiveStreamMenuTest.
 */
package com.welvilor.orgdangdut2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * The row context menu and the options menu of each screen: track info, share, and setting a
 * track as a system sound through the write-settings and storage permission steps.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenuTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Audio209381 uses row 1 because its row 0 is the live stream, which cannot be set as a
        // sound.
        return Arrays.asList(new Object[][]{
                {Audio209376.class, 0, false, RingtoneManager.TYPE_RINGTONE, R.string.audio_context_menu_ringtone, "Ringtones"},
                {Audio209381.class, 1, true, RingtoneManager.TYPE_NOTIFICATION, R.string.audio_context_menu_notification_sound, "Notifications"},
                {Audio209384.class, 0, true, RingtoneManager.TYPE_ALARM, R.string.audio_context_menu_alarm_sound, "Alarms"},
        });
    }

    private final Class<? extends Activity> screen;
    /** A row whose track is a file (asset or remote mp3), not a live stream. */
    private final int row;
    /** Audio209376 shows no tags in its track info, by design. */
    private final boolean showsTags;
    /**
     * RingtoneManager.TYPE_* constant, used to read back the default sound the test sets.
     */
    private final int soundType;
    /**
     * String resource id of the context menu entry that sets this kind of sound.
     */
    private final int soundMenuTitle;
    /** The public folder of that sound type (Environment.DIRECTORY_*). */
    private final String soundFolder;

    private ServiceHost host;
    private Activity activity;

    public ScreenMenuTest(Class<? extends Activity> screen, int row, boolean showsTags, int soundType, int soundMenuTitle, String soundFolder) {
        this.screen = screen;
        this.row = row;
        this.showsTags = showsTags;
        this.soundType = soundType;
        this.soundMenuTitle = soundMenuTitle;
        this.soundFolder = soundFolder;
    }

    @Before
    public void openScreen() throws Exception {
        ServiceHost.startStation();
        host = new ServiceHost();
        // Write settings start refused, so setting a sound has to pass through the system settings
        // screen.
        allowWriteSettings(host.app, false);
        activity = Robolectric.buildActivity(screen).setup().get();
        host.settle();
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTags() {
        AudioItem item = item();
        // Every file descriptor is mapped to the item's uri, so the metadata added below under
        // that uri is found however the track is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> item.uri);
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        pick(activity, row, R.string.audio_context_menu_track_info);
        host.settle();

        // The track info dialog is the one the activity keeps under dialog id 2.
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        // Audio209376 hides its tag views, so text returns null for them.
        assertEquals(showsTags ? "Test Artist" : null, text(dialog, R.id.artist_text));
        assertEquals(showsTags ? "Test Album" : null, text(dialog, R.id.album_text));
        assertEquals(showsTags ? "2018" : null, text(dialog, R.id.year_text));
        // A file track is not a stream, so the stats view stays hidden.
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void shareCurrentTrackFromOptionsMenu() {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        // Tapping the row makes its track the current one, which the options menu's share entry
        // then uses.
        host.settle();

        shadowOf(activity).clickMenuItem(R.id.share);

        assertSharedText();
    }

    @Test
    public void shareRowTrackFromContextMenu() {
        pick(activity, row, R.string.audio_context_menu_share);

        assertSharedText();
    }

    @Test
    public void setTrackAsSoundAfterBothGrants() throws Exception {
        // Picking the sound entry first shows a dialog; its positive button moves on to the
        // settings step.
        pick(activity, row, soundMenuTitle);
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // With write settings refused, the screen starts the system settings screen and waits for
        // its result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowed before the result is sent, since the screen checks canWrite when the result
        // arrives.
        allowWriteSettings(activity, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Granted before the callback so any permission check made inside it sees the grant.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();

        AudioItem item = item();
        // The copy is named after the last path part of the uri and placed in the public folder of
        // this sound type.
        File copy = new File(Environment.getExternalStoragePublicDirectory(soundFolder), new File(item.uri).getName());
        // Asset tracks are read from the app's assets and remote ones over HTTP; both must equal
        // the copied bytes.
        InputStream source = item.isAsset() ? activity.getAssets().open(item.uri) : new URL(item.uri).openStream();
        assertArrayEquals(read(source), Files.readAllBytes(copy.toPath()));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, soundType);
        // The default sound now points into the media store as a content uri.
        assertTrue(String.valueOf(sound), sound.toString().startsWith("content://media/"));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(
                broadcast -> "com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_SET".equals(broadcast.getAction())));
    }

    private AudioItem item() {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private void assertSharedText() {
        Intent share = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, item().title)));
    }

    /** Long-presses the row and picks the entry with this title from the context menu it builds. */
    static void pick(Activity activity, int row, int title) {
        // The row's view fills this menu as on a long press, so it holds the same entries the user
        // would see.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            // Entries are matched by their visible title text, not by id.
            if (activity.getString(title).equals(entry.getTitle().toString())) {
                activity.onContextItemSelected(entry);
                return;
            }
        }
        // Fails the test when no entry carries that title, for example when a screen leaves the
        // entry out for this row.
        throw new AssertionError("no entry " + activity.getString(title));
    }

    /** What the user answers on the system's "modify system settings" screen. */
    static void allowWriteSettings(Context context, boolean allowed) {
        // MODE_ERRORED makes Settings.System.canWrite return false; the assert checks that the
        // mode change really took effect.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(context));
    }

    /** The text of a view of the dialog, or null when the dialog hides it. */
    static String text(AlertDialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Anything not VISIBLE, whether INVISIBLE or GONE, counts as hidden and gives null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at end of stream; the stream is closed here,
        // so callers hand it over.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
