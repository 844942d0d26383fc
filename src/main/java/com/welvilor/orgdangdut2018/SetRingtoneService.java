/*
 * Copies a track into the public folder that matches the requested ringtone type, replaces any
 * MediaStore row for that path with a new row flagged for that type, and sets the inserted content
 * URI as the system default for the type. IntentService runs the intents one at a time on its
 * worker thread, so copies never overlap. Any exception on the way, from opening the source to a
 * failed insert, ends in the ERROR broadcast. RINGTONE_SET is sent only after
 * setActualDefaultRingtoneUri returns.
 */
package com.welvilor.orgdangdut2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied to
 * the matching public folder of external storage, registered in MediaStore and set through
 * RingtoneManager, on the IntentService's worker thread. The result is broadcast as RINGTONE_SET
 * or ERROR. The screens have checked the storage, the permissions and the track type before they
 * start it.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.welvilor.orgdangdut2018.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.welvilor.orgdangdut2018.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.welvilor.orgdangdut2018.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The intent carries no action: every intent sets one track of the RINGTONE_TYPE given
     * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing extra means TYPE_RINGTONE. Any value other than notification or alarm
            // writes to the Ringtones folder, and only an exact TYPE_RINGTONE sets IS_RINGTONE
            // below.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : Environment.DIRECTORY_RINGTONES);
            // The boolean result is ignored; if the folder cannot be made, FileOutputStream throws
            // and the ERROR broadcast is sent.
            dir.mkdirs();
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || "".equals(name)) {
                name = item.title + ".mp3";
            }
            File file = new File(dir, name);
            // A file with the same name in that folder is overwritten. Both streams are closed
            // even when the copy fails.
            try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            // A row left by an earlier copy of the same file is replaced.
            String path = file.getAbsolutePath();
            // Picks the external or internal audio table from the path, so the delete and the
            // insert below work on the same table.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // "song.mp3" gives the extension "mp3" and the type "audio/mpeg"; a name whose
            // extension is unknown falls back to "audio/mpeg" below.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title == null || "".equals(item.title) ? name : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A null result is turned into an exception so that it ends in the ERROR broadcast
            // like every other failure.
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // Every category on an intent must be listed in a receiver's filter, so receivers of
            // these broadcasts need CATEGORY_DEFAULT in their filters.
            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
        }
        catch (final Exception e) {
            e.printStackTrace();
            sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
        }
    }

    /**
     * Assets are opened relative to the playlist folder, http(s) uris over the network, plain paths
     * and file: uris from disk, other uris through the ContentResolver.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; a null or empty
        // folder opens the uri from the assets root.
        if (item.isAsset()) {
            return getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri);
        }
        Uri uri = Uri.parse(item.uri);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(item.uri).openStream();
        }
        // A URI with no scheme is a plain path such as /sdcard/a.mp3 and is read from disk like a
        // file: URI.
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        return getContentResolver().openInputStream(uri);
    }
}
