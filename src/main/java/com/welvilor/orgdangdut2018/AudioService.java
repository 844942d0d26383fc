/*
 * Background player for the shared Playlist. Commands arrive as intents in onStartCommand, which
 * maps each action onto play, prepare or a direct MediaPlayer call; prepare loads a track
 * asynchronously, and onPrepared starts it. State lives in one PlaybackState field, which setState
 * also copies into the playlist and broadcasts, so the screens can read it either by binding or
 * from broadcasts. Track end, errors and repeat mode are handled in the player callbacks, and a
 * Playlist must be set before any track command does anything.
 */
package com.welvilor.orgdangdut2018;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it shares with the audio screens, through one MediaPlayer.
 * The screens bind it to read its state and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions with startService. Every change of state, track, text or position is broadcast to the
 * screens' receivers. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names are sent as the STATE extra and parsed back with valueOf, so they must not change.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * These action and extra strings are the protocol between this service and the screens'
     * intents and receivers; the get...Action methods below hand out the command names.
     */
    private static final String ACTION_START = "com.welvilor.orgdangdut2018.audio.action.START";
    private static final String ACTION_PLAY = "com.welvilor.orgdangdut2018.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.welvilor.orgdangdut2018.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.welvilor.orgdangdut2018.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.welvilor.orgdangdut2018.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.welvilor.orgdangdut2018.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.welvilor.orgdangdut2018.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.welvilor.orgdangdut2018.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.welvilor.orgdangdut2018.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.welvilor.orgdangdut2018.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.welvilor.orgdangdut2018.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.welvilor.orgdangdut2018.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.welvilor.orgdangdut2018.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.welvilor.orgdangdut2018.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.welvilor.orgdangdut2018.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.welvilor.orgdangdut2018.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.welvilor.orgdangdut2018.broadcast.ERROR";

    /**
     * The playlist index that PLAY uses when it has no TRACK_INDEX extra, and that START plays
     * when resume playback is set. The screens reset it to 0.
     */
    public int startIndex;
    private boolean resumePlayback;
    /**
     * The same object as the screen's playlist, so a state change written here shows in its rows.
     */
    private Playlist playlist;
    /**
     * The item loaded in the player, kept apart from the playlist's cursor, which the screens may
     * move or replace.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        // One player serves the whole life of the service: prepare resets it before each track
        // instead of making a new one, and onDestroy releases it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built on this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action below, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // No screen sends START; the service never starts playing by itself unless asked to
            // resume.
            if (resumePlayback && playlist != null) {
                play(startIndex);
            }
        } else if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the stored startIndex is played. For example, PLAY with index 3
            // while track 3 is paused resumes it, as play decides.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE from any other state is ignored, so a track that is still preparing carries on
            // and starts when it is ready.
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // reset drops the loaded source and leaves the state Stopped, so the next PLAY of the
            // same index opens the track again rather than resuming it.
            mediaPlayer.reset();
            setState(PlaybackState.Stopped);
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The item that is current after the move is opened even if the player was paused
                // or stopped.
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // prepare runs only when advance reports a move, so when it does not, NEXT leaves the
            // current track as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released first; setState after it only updates the field and the playlist
        // and broadcasts, without touching the player.
        mediaPlayer.release();
        setState(PlaybackState.Stopped);
        super.onDestroy();
    }

    /**
     * Play on the paused track resumes it; any other index opens that track from the start.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // All three checks are needed: if the item at the same index is a different track, for
        // example after the playlist was replaced, the new track must be loaded instead of
        // resuming the old one.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(item, currentItem)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else if (item != null) {
            // An index that yields no item leaves the cursor and the player as they are.
            playlist.setCurrentIndex(index);
            prepare(item);
        }
    }

    /**
     * Opens the item in the player; it starts in onPrepared. Assets are opened relative to the
     * playlist folder, everything else (http(s), file paths, file: and content: uris) by its uri.
     */
    private void prepare(AudioItem item) {
        if (item == null) {
            return;
        }
        // currentItem is set before any broadcast goes out, so a receiver that asks the service
        // sees the new track.
        currentItem = item;
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
        setState(PlaybackState.Preparing);
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
        try {
            // reset returns the player to the idle state that setDataSource needs, whatever state
            // the previous track left it in.
            mediaPlayer.reset();
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the caller to close the descriptor once setDataSource
                // returns, so closing it here does not stop playback.
                afd.close();
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            }
            // prepareAsync returns at once, and onPrepared or onError follows later on the main
            // thread's looper.
            mediaPlayer.prepareAsync();
        }
        catch (final IOException | RuntimeException e) {
            // Runtime exceptions from the player calls are caught too, so a track that cannot be
            // opened ends in Stopped plus an error broadcast instead of a crash.
            e.printStackTrace();
            fail(item);
        }
    }

    /**
     * Stopped is broadcast before the error, because the Stopped handler blanks the title that
     * the error message is shown in.
     */
    private void fail(AudioItem item) {
        setState(PlaybackState.Stopped);
        sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_open_track, item.title)));
    }

    /**
     * Writes the state into the shared playlist, so the list rows show it, and broadcasts it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Repeat one plays the same track again; otherwise the playlist moves on (wrapping only when
     * repeating all tracks) or playback stops at its end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            // Repeat one reopens the track through prepare instead of seeking to 0, so listeners
            // see TRACK_CHANGED and Preparing again.
            prepare(currentItem);
        } else if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            prepare(playlist.getCurrentItem());
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        fail(currentItem);
        return true;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only keeps the reference; playback goes on until PLAY picks a track from the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * Preparing counts as playing, as the screens show the pause button from Preparing on.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the loaded track plays from the network.
     */
    public boolean isStreaming() {
        // Cacheable remote items and live streams count, while assets and files do not; a stopped
        // service gives false through hasTrack.
        return hasTrack() && (currentItem.isCacheable() || currentItem.source.isLiveStream());
    }

    public boolean hasTrack() {
        // currentItem is kept after a stop, so this state check is what tells a loaded track from
        // a leftover one.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current item's title, or its uri when it has none; "" when there is no item.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /**
     * The position in ms, or -1 until the track is prepared.
     */
    public int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused
                ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The duration in ms, or -1 until the track is prepared.
     */
    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused
                ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Ignored unless a track is prepared.
     */
    public void seekTo(int millis) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            mediaPlayer.seekTo(millis);
            // Broadcasts the requested position, not the one the player actually lands on.
            sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are sequential play and repeat off.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the new mode is dropped, and getRepeatMode keeps returning OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
