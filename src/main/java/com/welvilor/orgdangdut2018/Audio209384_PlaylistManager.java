/*
 * Runs playlist requests one at a time on a worker thread: a load reads a stored playlist and
 * checks its age, an expand builds tracks for the in-memory playlist from string-array resources
 * and may then save it, and a save writes the in-memory playlist to a named file. Results go out
 * as broadcasts carrying the filename, playlist id or status name. Each step records its status
 * both in a volatile field and in private shared preferences, so the static checks can read it
 * from any context. The loaded or expanded playlist lives in a static field, so an expand needs a
 * prior load or setCurrentPlaylist. Cancel requests arrive through onStartCommand on the main
 * thread and flag the loader and expander that the worker thread is using.
 */
package com.welvilor.orgdangdut2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.welvilor.orgdangdut2018.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in a background thread. The last status is kept in shared preferences.
 */
public class Audio209384_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus in this instance; broadcastError and the
     * not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Loader from the latest load or save, replaced on each one, so cancel and onDestroy reach
     * whichever file operation ran last.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Static, so it outlives a single service instance; replaced by a successful load or expand,
     * or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned only by an expand, but the load branch also checks it, so a cancelled expander left
     * from an earlier expand in the same instance marks a later load as cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives every later load and expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Needs a non-empty EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS defaults to one day, and zero or a
     * negative value turns the age check off.
     */
    static final String ACTION_LOAD
            = "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.action.LOAD";
    static final String EXTRA_MAX_AGE_MILLISECS
            = "com.welvilor.orgdangdut2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME
            = "com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME";
    /**
     * Expands the current playlist with tracks built from the string-array
     * resources whose ids are passed in this intent (files, titles,
     * descriptions and track types).
     */
    static final String ACTION_EXPAND
            = "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.action.EXPAND";
    /**
     * Each resource id extra defaults to 0 when absent.
     */
    static final String EXTRA_FILES_RES_ID
            = "com.welvilor.orgdangdut2018.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
            = "com.welvilor.orgdangdut2018.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.welvilor.orgdangdut2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.welvilor.orgdangdut2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty; a null filename still passes that test and
     * then makes savePlaylist report ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.welvilor.orgdangdut2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Acted on in onStartCommand; it also cancels a load in progress, not only an expand.
     */
    static final String ACTION_CANCEL_EXPANDING
            = "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.action.CANCEL";
    /**
     * Writes the current static playlist to the file named by EXTRA_FILENAME.
     */
    static final String ACTION_SAVE
            = "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.action.SAVE";

    static final String BROADCAST_PLAYLIST_LOADED
            = "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED
            = "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS plus whichever of the filename or playlist id the failing step knew.
     */
    static final String BROADCAST_ERROR
            = "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.ERROR";
    /**
     * Holds a PlaylistStatus constant name, so receivers can turn it back with valueOf.
     */
    static final String EXTRA_STATUS
            = "com.welvilor.orgdangdut2018.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID
            = "com.welvilor.orgdangdut2018.PlaylistManager.extra.PLAYLIST_ID";

    public Audio209384_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio209384_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last status written by any instance, even
        // after the service has stopped.
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expand counts as loading too.
        return status == LOADING ||
                status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also true during EXPANDING, whether or not that expand will save.
        return status == SAVING ||
                status == EXPANDING;

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets callers supply the playlist that the next expand builds on.
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context)  {
        PlaylistStatus status = UNKNOWN;

        // The file name must match the one setStatus writes to, or this always returns UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs != null) {

            // The value may remain in there from the time this class wrote it
            // unless explicitly deleted.
            //
            if (prefs.contains("STATUS")) {
                // The default is never used because contains was checked; Enum.valueOf throws
                // IllegalArgumentException if the stored name is not a constant.
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the blocking read so isLoading is true while it runs.
                setStatus(LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked before the result, so a playlist that was read is dropped when a
                    // cancel came in meanwhile.
                    if (cancelled
                            || store != null && store.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers calling getCurrentPlaylist
                            // see it; the status stays FRESH as set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            // EXTRA_STATUS tells receivers why the load failed: STALE, NOT_FOUND
                            // or ERROR_LOADING. It is FRESH if readPlaylist gave nothing, and
                            // LOADING if the store was cancelled without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the current playlist is checked, so even the no-playlist failure
                // passes through EXPANDING.
                setStatus(EXPANDING);

                Playlist unpopulated = getCurrentPlaylist();
                Playlist playlist = null;
                String playlistId = null;
                if (unpopulated != null) {
                    // Kept apart so error broadcasts can name the playlist even when no expanded
                    // one is built.
                    playlistId = unpopulated.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeFlagsResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename null and the extra true gives save true, and after the
                    // expanded broadcast savePlaylist reports ERROR_SAVING.
                    boolean save = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, unpopulated.id);
                        playlist = null;
                        // Reported once here; the checks below are for an expansion that ran.
                        return;
                    } else if (unpopulated != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // from the main thread while addTracks runs.
                            expander = new Playlist.PlaylistExpander(
                                    unpopulated.id, unpopulated.title);

                            if (expander == null) {
                                playlist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] typeFlags = resources.getStringArray(typeFlagsResId);

                                // The id and title come in through the constructor; the remaining
                                // metadata is copied so the expanded playlist keeps it.
                                expander.description = unpopulated.description;
                                expander.category = unpopulated.category;
                                expander.author = unpopulated.author;
                                expander.artwork = unpopulated.artwork;
                                playlist = expander.addTracks(
                                        files, titles, descriptions, typeFlags).build();
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // As in the load branch, cancellation wins over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);

                        // Runs after the expanded broadcast, so status then moves on to SAVING and
                        // SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // With no current playlist or no filename this ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_EXPANDING.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel requests are handled here, on the main thread, so that they take
     * effect while a queued request is still being worked on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the request arrives, before IntentService queues it, so it
        // can reach work already running on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL_EXPANDING.equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    // Makes store.isCancelled() true for the checks in the load branch and
                    // loadPlaylist.
                    store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass queues every intent, the cancel one included, for onHandleIntent, where
        // the cancel action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /* loadPlaylist
     *
     * Blocks until the playlist is read into memory. Returns null if the
     * stored playlist is older than maxAge (when maxAge is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Leaves status at ERROR_LOADING, STALE, FRESH or NOT_FOUND; FRESH is set even when
        // readPlaylist returns null.
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before open, so time spent opening the file does not count toward the age.
                long now = System.currentTimeMillis();
                store.open(this, filename);
                if (store.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
                if (! store.isCancelled()
                        && ! store.hasFailed()) {
                    long diff = now - store.savedAtMillis;
                    // Example: maxAge 86,400,000 and a file saved 90,000,000 ms ago gives STALE
                    // and null; a negative diff, a save time in the future, is stale too.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(STALE);
                    } else {
                        playlist = store.readPlaylist(this);
                        setStatus(FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save in progress is not marked cancelled.
        if (status != SAVING) {
            if (store != null
                    && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        // Only an expander that is running or pending is cancelled.
        if (expander != null
                && (expander.isRunning()
                    || expander.isPending())) {
            expander.cancel();
        }

        // The superclass stops the worker thread's looper here.
        super.onDestroy();
    }


    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING
     * without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && ! "".equals(filename)) {
            setStatus(SAVING);
            // Replaces the loader field, so a cancel or onDestroy during the save reaches this
            // loader.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    // Set before the broadcast so receivers calling isSaving see false.
                    setStatus(SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the stored copy; commit writes synchronously, so readStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the status first, as every call site here
     * does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
