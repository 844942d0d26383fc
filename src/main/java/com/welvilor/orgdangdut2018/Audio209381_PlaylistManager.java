/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, keeping
 * the latest playlist in a static field shared by every instance in the process. Each step writes
 * its status to SharedPreferences, so other components can poll it through readStatus and the
 * isXxx helpers. LOAD reads a file and rejects it if it is older than the allowed age, EXPAND
 * builds a new playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Every
 * outcome is announced by a broadcast carrying the file name, playlist id or status. CANCEL is
 * caught in onStartCommand before queuing, so it can flag work that is still running.
 */
package com.welvilor.orgdangdut2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on its worker
 * thread and reports the results by broadcast.
 */

public class Audio209381_PlaylistManager extends IntentService {

	/** Simple object holder for current playlist. */
	private static Playlist currentPlaylist = null;

	/** Object for loading and saving playlists. */
	private volatile Playlist.PlaylistLoader loader;

	/** Object for expanding playlists. */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Written by onStartCommand on the main thread and read by the worker, hence volatile; nothing
	 * here sets it back to false, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name,
	 * and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio209381_PlaylistManager() {
		super("Audio209381_PlaylistManager");
	}

	/**
	 * Static, so it outlives service instances; it is null until a LOAD or EXPAND succeeds or
	 * setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load succeeds and its timestamp is within the allowed
	 * age. Otherwise it returns null, with the reason in the status (STALE, NOT_FOUND or
	 * ERROR_LOADING). A failed loader gives ERROR_LOADING; a cancelled one leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxLoadAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// Taken before open so the age is measured from when the load began.
			final long currentSystemTimeMillisecs = System.currentTimeMillis();

			loader.open(this, filename);

			if (loader.isCancelled()
					|| loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// With the default limit of 86,400,000 ms, a file saved 25 hours ago has an age of
			// 90,000,000 ms and is STALE, leaving playlist null. A savedAtMillis later than now
			// gives a negative age, which is STALE too. A limit of 0 or less turns the check off.
			final long loadAgeMillisecs = currentSystemTimeMillisecs - loader.savedAtMillis;
			if ((maxLoadAgeMillisecs > 0)
					&& ((loadAgeMillisecs < 0) // loaded in future?
					|| (loadAgeMillisecs > maxLoadAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException  fnfe) {
			// Must come before the IOException catch because FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are absent. valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name, so setStatus must keep
	 * writing name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.welvilor.orgdangdut2018.Audio209381.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs == null)
				|| (!prefs.contains("STATUS"))) {
			return status;
		}
		status = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null or empty input gives ERROR_SAVING and an error broadcast. Otherwise the status goes
	 * SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(
		final Playlist playlist,
		final String filename) {

		if ((playlist == null)
				|| (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the shared loader field means a CANCEL or onDestroy now targets this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast that the playlist was saved:
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
					"com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					"com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME",
					filename);
			sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first, so it changes even when the preferences cannot be written.
	 * commit() writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(
				"com.welvilor.orgdangdut2018.Audio209381.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		final SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) {
			return;
		}

		prefsEditor.putString("STATUS", newStatus.name());
		prefsEditor.commit();
	}

	/**
	 * The current status is always sent as the reason, so callers set it first. The file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(
		final String filename,
		final String playlistIdBeingExpanded) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.welvilor.orgdangdut2018.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistIdBeingExpanded != null) {
			broadcastIntent.putExtra(
					"com.welvilor.orgdangdut2018.PlaylistManager.extra.PLAYLIST_ID",
					playlistIdBeingExpanded);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Each helper reads the persisted status, so it works from any component holding a
	 * ContextWrapper, not only this service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/* Unless a playlist is being saved, cancel any loading or
		 * expanding. */
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isLoading()
				|| loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		// A running or pending expander is cancelled whatever the status.
		if ((expander != null)
				&& (expander.isRunning()
				|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if ("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(
					"com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME");
			// When the extra is absent the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
			final long maxLoadAgeMillisecs = intent.getLongExtra(
					"com.welvilor.orgdangdut2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24 * 60 * 60 * 1000);

			if ((filename == null)
					|| ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(
					filename, maxLoadAgeMillisecs);

			// Checked after loading because a CANCEL can arrive on the main thread while
			// loadPlaylist runs; it overrides any playlist and status the load produced.
			if ((cancelled)
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// Broadcast that the playlist was loaded:
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before sending, so a receiver calling getCurrentPlaylist sees the new
				// playlist.
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra(
						"com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(broadcastIntent);
			}
			else {
				// broadcast "could not load"
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(
						"com.welvilor.orgdangdut2018.PlaylistManager.extra.STATUS",
						status.name());
				broadcastIntent.putExtra(
						"com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(broadcastIntent);
			}
		} else if ("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on the shared current playlist, so an earlier LOAD or
			// setCurrentPlaylist is required.
			final Playlist collapsedPlaylist = currentPlaylist;
			if (collapsedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistIdBeingExpanded = collapsedPlaylist.id;

			// Each id must name a string-array resource, and each defaults to 0 when its extra is
			// absent; getStringArray throws Resources.NotFoundException for an id it cannot
			// resolve.
			final int tracksResId = intent.getIntExtra(
					"com.welvilor.orgdangdut2018.PlaylistManager.extra.FILES_RES_ID",
					0);
			final int trackTitlesResId = intent.getIntExtra(
					"com.welvilor.orgdangdut2018.PlaylistManager.extra.TITLES_RES_ID",
					0);
			final int trackDescriptionsResId = intent.getIntExtra(
					"com.welvilor.orgdangdut2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
			final int trackTypesResId = intent.getIntExtra(
					"com.welvilor.orgdangdut2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);
			final String saveFilename =
					intent.getStringExtra(
							"com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME");
			// An empty file name turns saving off. A null name passes this test, so savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding =
					(!"".equals(saveFilename))
					&& intent.getBooleanExtra(
							"com.welvilor.orgdangdut2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

			// check for conditions that make expanding not possible:
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, collapsedPlaylist.id);
				// Reported once here; the checks below are for an expansion that ran.
				return;
			}
			else {
				final Resources res = getResources();
				if (res != null) {
					// Assigned to the shared field so a CANCEL or onDestroy can reach it; it takes
					// its id and title from the collapsed playlist.
					expander = new Playlist.PlaylistExpander(
							collapsedPlaylist.id, collapsedPlaylist.title);
					if (expander != null) {
						// Expand collapsed playlist:
						final String[] tracks = res.getStringArray(tracksResId);
						final String[] trackTitles =
								res.getStringArray(trackTitlesResId);
						final String[] trackDescriptions =
								res.getStringArray(trackDescriptionsResId);
						final String[] trackTypes =
								res.getStringArray(trackTypesResId);

						// Copy attributes of collapsed playlist item:
						expander.description = collapsedPlaylist.description;
						expander.author = collapsedPlaylist.author;
						expander.category = collapsedPlaylist.category;
						expander.artwork = collapsedPlaylist.artwork;

						// addTracks returns the expander, so build() runs on the same object after
						// the four arrays are added.
						expandedPlaylist =
								expander
								.addTracks(tracks, trackTitles, trackDescriptions, trackTypes)
								.build();
					}
				}
			}

			// Cancellation is tested before the result, so a cancel during build is reported as
			// CANCELLED_EXPANDING even if a playlist came back.
			if ((expander != null)
					&& expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIdBeingExpanded);
			}
			else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistIdBeingExpanded);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				// Broadcast this, so that the UI can read expanded tracks:
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(expandedPlaylist);
				broadcastIntent.putExtra(
						"com.welvilor.orgdangdut2018.PlaylistManager.extra.PLAYLIST_ID",
						expandedPlaylist.id);
				sendBroadcast(broadcastIntent);
				// The save runs only after the EXPANDED broadcast, so the status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist,
							saveFilename);
				}
			}
		} else if ("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is set again inside savePlaylist; with no current playlist, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(
					"com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME");

			savePlaylist(currentPlaylist, filename);
		} else if ("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * expander while the worker is busy. The intent is still passed to super, so it is queued and
	 * later does nothing in onHandleIntent, while stopSelf() leads to onDestroy.
	 */
	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
