/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome both through broadcasts and through a status name persisted in private
 * shared preferences, which the static is* helpers read without needing a service instance. A LOAD
 * reads a file into a static playlist that later EXPAND and SAVE requests work on. EXPAND rebuilds
 * that playlist from four resource string arrays and can chain a save. Cancellation arrives
 * through onStartCommand on the main thread, which flips the volatile flag and marks the current
 * loader or expander while onHandleIntent is still working.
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

public class Audio209376_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus and is read when building broadcasts; volatile
     * because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save so that a CANCEL or onDestroy marks the loader of the work
     * currently in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset in this class, so every later LOAD or EXPAND
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared with callers through getLoadedPlaylist and setLoadedPlaylist and
     * outlives any single service instance in the process.
     */
    private static Playlist loadedPlaylist;

    public Audio209376_PlaylistManager() {
        super("Audio209376_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file opens, is not cancelled and is young enough;
     * otherwise returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the open, so the file's age is measured from when the load started
                // rather than from after the read.
                final long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // If the open was cancelled, the status is left as the caller set it; if it failed,
                // it is ERROR_LOADING. Either way null is returned.
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long fileAge = now - playlistStore.savedAtMillis;
                    // A maxAgeMillis of 0 or less turns the age check off, and a save time in the
                    // future counts as stale. Example with the one-day default of 86,400,000 ms: a
                    // file saved 90,000,000 ms ago gives fileAge > maxAgeMillis, so the status
                    // becomes STALE and null is returned.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // An IOException from the read lands in the catch below, so FRESH is set
                        // only after a complete read.
                        loaded = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first to
                // be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }
    
    
    /**
     * Reads the name that setStatus stored in the same preferences file and returns UNKNOWN when
     * none is stored; Enum.valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Replaces the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a CANCEL arriving during the save marks this save's
            // loader; onDestroy deliberately leaves it alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                // Returning here keeps a successful save from falling through to the ERROR_SAVING
                // path below.
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Sets the field first, so broadcasts use the new value even if the preferences are
     * unavailable. It then persists the name with commit, which writes synchronously, so a
     * readStatus right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * The current status name is always included, while the filename and playlist id extras are
     * added only when non-null, so receivers must treat those two as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }
    

    /**
     * Like the two helpers below, this checks the persisted status rather than the field, so it
     * reflects the last reported state even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * EXPANDING counts here as well as in isLoadingOrExpanding, because an expansion can end in a
     * save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, but any other loader work still loading or saving
        // is marked cancelled, and a running or pending expansion is stopped.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null)
                if (playlistStore.isLoading() || playlistStore.isSaving())
                    playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (playlistExpander != null)
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here, on the calling thread, so it can stop work already running in onHandleIntent.
        if (intent != null && "com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // super.onStartCommand below still queues this CANCEL intent; onHandleIntent then
            // passes over it.
            stopSelf();
        }
        // Hands the intent to the worker queue that feeds onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME");
                // With no age extra, files older than one day (86,400,000 ms) are treated as
                // stale.
                final long maxAgeMillis = intent.getLongExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked whatever loadPlaylist returned, so a cancel wins
                    // even over a playlist that loaded.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                            // already gets the new playlist.
                            loadedPlaylist = playlist;
                            playlistIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistIntent);
                        }
                        else {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the open was cancelled.
                            playlistIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.STATUS", status.name());
                            playlistIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistIntent);
                        }
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a setLoadedPlaylist call during the build cannot
                // change which playlist is expanded.
                final Playlist targetPlaylist = loadedPlaylist;
                if (targetPlaylist != null) {
                    final String playlistId = targetPlaylist.id;
                    final int filesResId = intent.getIntExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename that is not empty. A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylist.id);
                        // Reported once here; the checks below are for an expansion that ran.
                        return;
                    }
                    else {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so that onStartCommand or onDestroy can cancel the
                            // build while addTracks runs; the id and title come from the target
                            // through the constructor.
                            playlistExpander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the remaining metadata so that the expanded playlist
                                // keeps the target's description, category, author and artwork.
                                playlistExpander.description = targetPlaylist.description;
                                playlistExpander.category = targetPlaylist.category;
                                playlistExpander.author = targetPlaylist.author;
                                playlistExpander.artwork = targetPlaylist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled build is reported
                    // as CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null) {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent expandIntent = new Intent();
                        expandIntent.setAction("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before the broadcast and before the
                        // optional save, so both the receivers and savePlaylist see the expanded
                        // version.
                        loadedPlaylist = expandedPlaylist;
                        expandIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(expandIntent);
                        // Runs after the EXPANDED broadcast, moving the status on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    // No playlist has been loaded, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; this earlier call
                // makes isSavingOrExpanding true from the moment the request starts.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            }
            else if ("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

}
