/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView and drives a bound
 * AudioService by sending it start-service intents for play, pause, stop, previous and next. The
 * playlist is built straight from resource arrays, or, when it is expandable, comes from
 * Audio209384_PlaylistManager, which loads, expands and saves it in the background and reports
 * back through broadcasts. PlaylistManagerReceiver handles those broadcasts by adopting the new
 * list, passing it through syncServicePlaylist and refreshList, and redrawing the controls.
 * AudioServiceReceiver turns the service's broadcasts into seek bar, time label, title and
 * play/pause changes, but only while the service is on this activity's playlist. Shuffle and
 * repeat modes live in shared preferences and are mirrored onto both the activity's and the
 * service's playlist. Context-menu actions set a track as a ringtone, notification or alarm sound
 * after permission steps, share it, or show its track info in a dialog.
 */
package com.welvilor.orgdangdut2018;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio209384 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and the Stopped and now-playing handlers compare it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared only in onDestroy. Because binding is
     * asynchronous, most methods check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * Used by the cache context-menu groups and CacheStatusTask. When it is null, those actions
     * fall back to start-service intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a running check does not outlive the visible screen.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root of the track-info dialog, inflated by onCreateDialog(2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. showTrackInfo resets it to 0, onSaveInstanceState
     * captures it, and onPrepareDialog scrolls back to it after the content is laid out.
     */
    int trackInfoScrollY;
    /**
     * Display strings for the info dialog, written by fillTrackInfo and stored in the saved state
     * so the dialog can be rebuilt after recreation with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is showing. A non-null value means
     * a fetch is pending. It is parcelled into the saved state so a recreated activity starts the
     * fetch again.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    BackgroundTask trackInfoTask;
    /**
     * Volatile because it may be written off the main thread. isNewHtml compares a live stream's
     * uri with it, and a match skips the remote fetch and shows an empty result instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded. In that case the
     * playlist is managed through the manager service, saved in onStop and reloaded or re-expanded
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate received no saved state. It is consumed once, by onServiceConnected
     * or refreshList, whichever first sees both a playlist and a bound service, and it gates
     * auto-play of the first track.
     */
    private boolean freshStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 until onCreate resolves it. Share text falls back to the app name read through it.
     */
    int appNameResId;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until the options menu is built with needRefreshAction
     * set, and null again when the item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-animation request made before the menu item existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Kind of set-sound request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm,
     * or -1 for none. pendingIndex holds the track index. Both survive the storage permission
     * prompt and the system write-settings screen.
     */
    private int pendingRequest;
    private int pendingIndex;
    /**
     * Can be swapped for the service's own instance when the service binds, or for the manager's
     * instance on a load or expand broadcast, so other code must not keep its own reference to it.
     */
    private Playlist currentPlaylist;
    private AudioCacheStore cacheStore;
    /**
     * Starts as STREAM and is refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single reused Toast, so quick successive messages replace each other instead of queuing.
     */
    private Toast toast;
    /**
     * applyTheme replaces this starting value in onCreate and again when the toolbar swatch
     * arrives. Until then, both colors hold the same constant.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives. onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility the next blink tick applies to the time label. It flips on every tick.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
     * and the dialog-3 error paths use it to run dialog work there.
     */
    private final Handler handler;
    private int lastRotation;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;
    /**
     * True while the track-info dialog is open. It is saved across recreation and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Sets the defaults and builds the connection, blink and progress callbacks. Every -1 here
     * means "none yet".
     */
    public Audio209384() {
        super();
        this.appNameResId = -1;
        this.pendingRequest = -1;
        this.pendingIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        // Because the Handler takes the constructing thread's looper, posted runnables run on the
        // main thread.
        this.handler = new Handler();
        this.lastRotation = -1;
        // On bind, the activity and the service settle on one playlist. If the service already
        // plays a playlist matching ours, the activity adopts the service's instance. If the
        // service has none or an empty one, it receives ours. If the service plays an unrelated
        // playlist, neither side changes.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName component, IBinder binder) {
                // The service is reached through the local binder's serviceRef, so calls go
                // straight to the service object rather than across processes.
                Audio209384.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
                Audio209384.this.serviceBound = true;
                // Runs before the playlist reconciliation below, so the seek bar is judged against
                // the playlist this activity held before any adoption.
                Audio209384.this.updateSeekBar();
                Audio209384.isSeekLoggingEnabled();
                // A service found paused on connect starts the time label blinking, just as a
                // Paused broadcast would.
                if (Audio209384.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio209384.this.startBlinking();
                }
                // Both checks matter. A bind can complete before the playlist load broadcast
                // arrives, in which case currentPlaylist is still null and reconciliation is
                // skipped until refreshList runs.
                if (Audio209384.this.currentPlaylist != null && Audio209384.this.audioService != null) {
                    Playlist playlist = Audio209384.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio209384.this.currentPlaylist.matches(playlist)) {
                            // Adopting the service's instance means index changes the service
                            // makes later are visible in this activity's list.
                            Audio209384.this.currentPlaylist = playlist;
                            Audio209384.this.audioService.startIndex = 0;
                            // isCachingEnabled is fixed at false, so resume-from-saved-position
                            // stays off.
                            Audio209384.this.audioService.setResumePlayback(Audio209384.isCachingEnabled());
                            Audio209384.isCachingEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio209384.this.recycler.getAdapter();
                            if (adapter != null) {
                                // The adapter may not exist yet, for example when the bind wins
                                // the race with the first refreshList. The swap is skipped then,
                                // and refreshList later builds the adapter from currentPlaylist.
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // Covers a service with no playlist or an empty one, which receives ours
                        // and plays from index 0.
                        Audio209384.this.audioService.setPlaylist(Audio209384.this.currentPlaylist);
                        Audio209384.this.audioService.startIndex = 0;
                        Audio209384.this.audioService.setResumePlayback(Audio209384.isCachingEnabled());
                    }
                    Audio209384.isCachingEnabled();
                    // Auto-play happens only once, on a start with no saved state, and only when the
                    // service is stopped, or paused on a different playlist. Clearing the flag keeps
                    // a rotation or a rebind from restarting the first track.
                    if (Audio209384.this.freshStart) {
                        // && binds tighter than ||, so this reads "stopped, or paused on a
                        // different playlist". A service paused on our own playlist is left
                        // paused. A stopped service always starts track 0.
                        if (Audio209384.this.audioService.isStopped() || Audio209384.this.audioService.isPaused()
                                && !Audio209384.this.currentPlaylist.matches(Audio209384.this.audioService.getPlaylist())) {
                            Audio209384.this.playTrackAt(0);
                        }
                        Audio209384.this.freshStart = false;
                    }
                }
                // Run last so the shuffle and repeat indicators reflect the modes of whichever
                // playlist was adopted above.
                Audio209384.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName component) {
                // Only the flag is cleared. audioService keeps pointing at the old object until
                // onDestroy.
                Audio209384.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName component, IBinder binder) {
                Audio209384.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
                Audio209384.this.cacheBound = true;
                // Asks the cache service to load the cache data file named after this activity.
                Audio209384.this.cacheService.requestCache("Audio209384_cache.dat");
                Audio209384.isCachingEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName component) {
                Audio209384.this.cacheBound = false;
                // The cache store is dropped along with the connection.
                Audio209384.this.cacheStore = null;
                Audio209384.isCachingEnabled();
            }
        };
        // Toggles the current-time label while playback is paused
        this.blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                // The layout does not shift while the label is hidden. blinkOn flips on each tick.
                if (Audio209384.this.currentTimeView != null) {
                    if (Audio209384.this.blinkOn) {
                        Audio209384.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio209384.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio209384.this.blinkOn = !Audio209384.this.blinkOn;
                }
            }
        });
        // Reschedules itself every second only while the service reports playing, so it stops by
        // itself on pause or stop. updateSeekBar restarts it.
        this.progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (Audio209384.this.audioService == null) {
                    return;
                }
                if (Audio209384.this.seekBar != null) {
                    int position = Audio209384.this.audioService.getPosition();
                    // -1 means the service has no position. The label then shows "0:00" instead of
                    // a formatted negative time.
                    if (position != -1) {
                        Audio209384.this.seekBar.setProgress(position);
                        Audio209384.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio209384.this.seekBar.setProgress(position);
                        Audio209384.this.setCurrentTime("0:00");
                    }
                    if (Audio209384.this.audioService.isPlaying()) {
                        // Posted on the seek bar, so the callback is tied to the view's attachment
                        // to the window.
                        Audio209384.this.seekBar.postDelayed(Audio209384.this.progressUpdater, 1000L);
                    }
                } else {
                    Audio209384.isSeekLoggingEnabled();
                }
            }
        };
    }

    /**
     * A color of -1 means "derive from the toolbar theme". If the theme attribute resolves to 0,
     * activeColor keeps its previous value. Shuffle and repeat start in the inactive color, and
     * the indicator updaters recolor them by mode afterwards.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        // The inactive color starts equal to the active one, so without a toolbar theme both
        // indicators use the same color.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The secondary color is derived from the active color, so the two stay related when a
            // swatch supplies a new foreground.
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, themeId), this.activeColor);
        }
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Before API 23, the write-settings permission is granted at install, so the method returns
     * true without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Builds an empty template playlist carrying the current shuffle and repeat modes and this
     * activity's class name, parks it in the manager, then asks the manager to expand the resource
     * arrays into it and save the result to the JSON file. The refresh spinner runs until EXPANDED
     * or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio209384_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio209384/playlist_686053_611519_209384";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // Set before startService so the template is already in place when the manager handles the
        // expand intent.
        Audio209384_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209384_track_files);
        intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209384_track_titles);
        intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209384_track_descriptions);
        intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209384_track_types);
        intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME", "Audio209384_playlist.json");
        intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * A null result, or the shared empty result, gives only the item title and a blank stream
     * block. Otherwise a non-empty description is appended after a blank line, and the stream
     * block has five lines. For example, streamStatus 0 gives the offline string, followed by the
     * current, peak, maximum and bitrate lines. Artist, album and year are blanked, so their
     * dialog sections hide.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        // LoadResult.empty() is compared by identity, so only that exact shared object counts as
        // empty here.
        if (result != null && result != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (result.getDescription().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + result.getDescription();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(result.streamStatus != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Builds the analytics event name "audio_event" from the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Composes the "listening to" line. With title "Song", artist "A" and year "1999" the inner
     * text is "Song (A, 1999)"; with only an album it is "Song (album)". An empty title falls back
     * to the item's uri. Items whose showsUri is true get the uri appended after a space.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                text = uri != null && uri.length() > 0 ? uri : "";
            }
        } else {
            text = "";
        }
        // An empty text stays empty, so callers can fall back to the app name.
        return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * The stored name is read from the same preferences file setRepeatMode writes to, with OFF as
     * the default when the key is missing. A stored value must be a valid RepeatMode name, or
     * valueOf throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.welvilor.orgdangdut2018.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The chain falls back to the playlist's mode, then the service's, then OFF.
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode under the "PLAYLIST_MODE" key, with SEQUENTIAL as the default. The
     * stored name must be a valid ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.welvilor.orgdangdut2018.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Only ringtone, notification and alarm are valid sound types; any other value throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        // Reached for any type other than the three RingtoneManager constants above.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service maps the uri to.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Fixed at false, so every call that passes or checks it takes its caching-off path.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * A null uri counts as not new. Any other uri is new unless it equals the last recorded
     * failure.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * A missing telephony service still counts as phone capable.
     */
    private boolean isPhoneCapable() {
        // "phone" is the telephony service name. A null manager falls through to true.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Means the service holds a playlist matching ours, not that audio is currently playing. Play
     * and pause buttons, seeking, prev/next routing and broadcast handling all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.matches(this.audioService.getPlaylist());
    }

    private static boolean isProgressTrackingEnabled() {
        return true;
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    /**
     * Marks the index as current on the playlist, then looks the item up through the adapter, so
     * the index is an adapter position. When the adapter or service is missing, nothing is sent
     * and only the playlist's current index has changed.
     */
    private void playTrackAt(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            // The service gets our playlist with startIndex 0 and resume turned off, so the track
            // starts from its beginning. TRACK_INDEX in the intent then picks the track.
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startIndex = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.welvilor.orgdangdut2018.extra.TRACK_INDEX", index);
            this.startService(intent);
            // updateSeekBar sets the title only while this view reference is null, so clearing it
            // makes the next update fetch the new track's title from the service.
            this.trackTitleView = null;
            // The bind is skipped when a bind is already in place.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Builds the adapter on the first call, with this activity as the selection and menu listener,
     * and later only swaps in the current playlist. It then scrolls to the row savePosition stored
     * in the activity's own preferences, defaulting to row 0.
     */
    private void refreshList() {
        if (this.recycler == null) {
            return;
        }
        if (this.recycler.getAdapter() == null) {
            // Requires recycler, so it must not run before onCreate has set up the list.
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio209384));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.currentPlaylist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same auto-play rule as onServiceConnected. Whichever of the two runs first with both a
        // playlist and a bound service consumes freshStart, so track 0 starts at most once.
        if (this.freshStart && this.currentPlaylist != null && this.audioService != null) {
            boolean samePlaylist = this.currentPlaylist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrackAt(0);
            }
            this.freshStart = false;
        }
    }

    /**
     * Records the request, then checks the storage permission. Without it, the method either
     * explains first through the rationale dialog or asks directly, and the answer arrives in
     * onRequestPermissionsResult. With it, request 1, 2 or 3 maps straight to the ringtone,
     * notification or alarm type, and the pending fields are cleared.
     */
    private void requestSetSound(int request, int index) {
        this.pendingRequest = request;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Switch order does not matter here. Any button other than positive drops
                        // the pending request.
                        switch (which) {
                            default: {
                                Audio209384.this.pendingRequest = -1;
                                Audio209384.this.pendingIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio209384.this.pendingRequest = -1;
                                Audio209384.this.pendingIndex = -1;
                                break;
                            }
                            // The pending fields are kept here because
                            // onRequestPermissionsResult needs the index, and it clears them
                            // afterwards.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio209384.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio209384.this.pendingRequest);
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio209384.this.pendingRequest = -1;
                        Audio209384.this.pendingIndex = -1;
                    }
                });
            } else {
                // The request kind is used as the permission request code, which
                // onRequestPermissionsResult switches on to pick the sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            }
        } else {
            // A request outside 1 to 3 sets nothing, but the pending fields are still cleared
            // below.
            switch (request) {
                case 1: {
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequest = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Records the request and asks the user. On OK, the system write-settings screen for this
     * package opens with request code 50, and onActivityResult rechecks the permission and
     * continues into requestSetSound with the stored index.
     */
    private void requestWriteSettings(int request, int index) {
        this.pendingRequest = request;
        this.pendingIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio209384.this.pendingRequest = -1;
                        Audio209384.this.pendingIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio209384.this.pendingRequest = -1;
                        Audio209384.this.pendingIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // Targets the settings page for this package.
                        intent.setData(Uri.parse("package:com.welvilor.orgdangdut2018"));
                        Audio209384.this.startActivityForResult(intent, 50);
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio209384.this.pendingRequest = -1;
                Audio209384.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Finds the seek bar lazily, because onStop drops the cached reference.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Parks the current playlist in the manager before starting the SAVE intent, which the manager
     * writes to the same JSON file the LOAD and EXPAND intents use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.action.SAVE", null, this, Audio209384_PlaylistManager.class);
        intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME", "Audio209384_playlist.json");
        Audio209384_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it. For example, if no
     * row is fully visible, findFirstCompletelyVisibleItemPosition returns -1 and row 0 is stored.
     * Writes go to the activity's own preferences, not to the shared mode file.
     */
    private void savePosition() {
        SharedPreferences.Editor editor;
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = -1 != firstVisible ? firstVisible : 0;
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
                editor.putInt("listIndex", listIndex);
                if (this.currentPlaylist != null) {
                    editor.putString("playerState", this.currentPlaylist.playbackState.name());
                    editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                }
                // commit writes synchronously, so the value is on disk before the activity
                // continues pausing.
                editor.commit();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * phone hardware for a ringtone. Any failing check shows a long toast and sends nothing.
     */
    private void setAsSound(int index, int type) {
        // "mounted" is the value Environment reports for mounted external storage.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.currentPlaylist != null) {
            // The index is checked first, so an out-of-range index from a stale menu becomes the
            // "could not get item" toast instead of a lookup.
            AudioItem audioItem = this.currentPlaylist.isValidIndex(index) ? this.currentPlaylist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, the playlist folder and the RingtoneManager type are handed to
                    // SetRingtoneService, whose result broadcasts are delivered to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welvilor.orgdangdut2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.welvilor.orgdangdut2018.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                    intent.putExtra("com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and then cached. Unlike the seek bar and the title view, onStop
     * does not clear it.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then persists it for
     * getRepeatMode. repeatMode must not be null, because its name is stored. The options-menu
     * path passes a null message, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.welvilor.orgdangdut2018.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Our playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist takes the mode
     * too, but it is reshuffled only when sameTracks says it differs from ours, so a list shared
     * with the service is not shuffled twice. Switching to SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !servicePlaylist.sameTracks(this.currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.welvilor.orgdangdut2018.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * statusText is stored before the view lookup, so saved state keeps the title even when the
     * view is absent.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * One listener serves both buttons. Callers tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Empty or null messages are ignored. The toast is created once with an empty text and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * May be called from a task's completion listener. Clearing the task and pending item first
     * means a recreation after this point does not refetch. The dialog work is posted to the
     * main-thread handler.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Dismisses and forgets the progress dialog, so a later request builds a fresh
                    // one.
                    Audio209384.this.removeDialog(3);
                    Audio209384.this.fillTrackInfo(audioItem, loadResult);
                    // A new result starts the info text at the top.
                    Audio209384.this.trackInfoScrollY = 0;
                    Audio209384.this.showingTrackInfo = true;
                    // Showing dialog 2 triggers onPrepareDialog, which copies the fields
                    // fillTrackInfo just set into the views.
                    Audio209384.this.showDialog(2);
                    Audio209384.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The timer's runnable is the blink callback built in the constructor.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * maxAge is passed to the manager as MAX_AGE_MILLISECS together with the JSON file name.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.action.LOAD", null, this, Audio209384_PlaylistManager.class);
        intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME", "Audio209384_playlist.json");
        intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * When the menu item is not built yet, the request is kept in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Needs the label to exist. Leaving it visible ensures blinking never ends on a hidden label.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also clears a deferred request, so a later menu rebuild does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Hands a freshly loaded playlist to the service without losing the track it is on. If the
     * service holds a playlist that matches the new one but is not isSame as ours, its current
     * track is carried over into the new list. If the service holds an unrelated playlist, the
     * method returns and leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Recovers the service's position in the new list. For example, if the service's index is
        // -1, or its item there differs from what is actually playing, the current item is
        // searched for in the new list, first as an item and then by uri, and the index is set
        // only if the result is valid.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.isSame(this.currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the new list show its row as playing or paused.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached whenever the service and the new playlist are both non-null, including when
            // the service had no playlist or already held ours.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reads the modes through the preference-first getters, so the indicators follow what is
     * stored rather than what the playlist object holds.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Pause shows only when playing and the service is on this playlist. In every other case play
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // When the service is on another playlist, play shows even if that other playlist is
        // playing.
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the inactive color. ONE_TRACK uses the
     * repeat-one icon, and ALL_TRACKS the plain icon, both ending in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Finds the seek bar each time. The bar is enabled only when the service is on our playlist.
     * With a track loaded, it takes the duration as its maximum, shows position and total time (-1
     * shows "0:00"), and starts the one-second updater while playing.
     */
    private void updateSeekBar() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when the view reference was cleared, which
                    // playTrackAt and onStop do.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Replaced on each call. User drags seek only while the service is on our
                // playlist, but the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser screens out the updater's own setProgress calls, which would
                        // otherwise seek the service back to where it already is.
                        if (fromUser && Audio209384.this.audioService != null) {
                            if (Audio209384.this.isPlayingCurrentPlaylist()) {
                                Audio209384.this.audioService.seekTo(progress);
                            }
                            Audio209384.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause are synced here as well, since this runs on bind, on start and on
                // Playing broadcasts.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is showing and only switches to the active color. Every
     * other mode resets to the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (index >= 0) {
            this.playTrackAt(index);
            Audio209384.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item carries the action in its group id (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the track index in its item id, and onContextItemSelected decodes both.
     * Nothing is added for an invalid index. The ringtone entry needs phone hardware.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
            AudioItem audioItem = this.currentPlaylist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used as the analytics screen title. Several handlers call it only for its analytics
        // side.
        return this.getString(R.string.Audio209384_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent activities come from a resource string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the parent check to the shared helper with the "material" style key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettings uses. The result code is ignored, and the
        // permission is checked directly instead.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequest != -1 && this.pendingIndex != -1) {
                    // Continues into the storage permission step with the stored request and
                    // index. If write access is still missing, both are dropped.
                    this.requestSetSound(this.pendingRequest, this.pendingIndex);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and plays its current index, or 0 without a playlist.
     * Prev and next go to the service only when it is on our playlist; otherwise they move the
     * playlist's cursor and redraw the list without starting playback. Any non-sequential shuffle
     * mode counts as on, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Before the bind completes there is no service, so play, pause and stop do
                // nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.welvilor.orgdangdut2018.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.welvilor.orgdangdut2018.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio209384.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set by onCreateTrackContextMenu. -1 goes straight to the
        // base class.
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        // A set-sound request needs write-settings access first, then storage
                        // access. Both permission paths end in requestSetSound or setAsSound with
                        // this index.
                        if (this.canWriteSettings()) {
                            this.requestSetSound(1, itemId);
                        } else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetSound(2, itemId);
                        } else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetSound(3, itemId);
                        } else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.currentPlaylist != null) {
                            AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                String text = this.getNowPlayingText(audioItem);
                                // An empty now-playing text falls back to "listening to" with the
                                // app name, so the share never sends an empty string.
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, ThemeColorHelper.getAppName(this, this.appNameResId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // Stored before showDialog, because onPrepareDialog for dialog 3 reads
                            // it to decide which fetch to start.
                            this.gettingTrackInfo = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 to 19 act on the track at itemId. 11 downloads and autoplays, 12 only
                // downloads, 13 cancels a download, 14 and 15 play, 16 pauses and 17 stops the
                // current track, 18 rewinds and resets cached progress, and 19 deletes the cached
                // file.
                case 11: {
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                        // Downloads are refused for live streams and for items that are not
                        // cacheable.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.welvilor.orgdangdut2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvilor.orgdangdut2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welvilor.orgdangdut2018.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            Audio209384.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                                // Leaves the switch, so the start-service fallback below runs only
                                // without a bound cache service.
                                break;
                            }
                            Intent intent = new Intent("com.welvilor.orgdangdut2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welvilor.orgdangdut2018.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welvilor.orgdangdut2018.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.currentPlaylist != null && this.cacheService != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrackAt(itemId);
                    Audio209384.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    Audio209384.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pausing is limited to the row that is current in the playlist the service
                    // holds, so a menu on another row does nothing.
                    if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumePlayback(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumePlayback(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean changed;
                        // For the current row of the playing list the service seeks to 0, and the
                        // cached progress is reset. For other rows only the cached progress is
                        // reset, which requires a cache service. The list redraws only when
                        // something changed.
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setResumePlayback(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCacheFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.welvilor.orgdangdut2018.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welvilor.orgdangdut2018.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    // Unhandled groups return the base result directly, skipping the handled flag
                    // below.
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters. Controls are inflated before buttons are wired, and recycler and
        // layoutManager exist before refreshList or a saved index can scroll them. Saved state is
        // restored before freshStart and the playlist source are decided.
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio209384_activity_title);
        ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place, which onToolbarSwatchReady later
            // looks up.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recycler = this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = ThemeColorHelper.getAppNameResId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key spelling must match onSaveInstanceState exactly, or the value is lost on
            // restore.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open dialog at save time both count as pending.
            trackInfoPending = this.gettingTrackInfo != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Any restored state means the screen is being recreated, so auto-play is disabled.
        this.freshStart = bundle == null;
        // When the manager is already loading, its broadcast will deliver the playlist. Otherwise
        // the playlist is loaded through the manager if expandable, or built right here from the
        // resource arrays and shown at once.
        if (!Audio209384_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209384_track_types, R.array.Audio209384_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of a day, or 0 while the track-info dialog is showing or its fetch was
                // pending.
                this.startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio209384/playlist_686053_611519_209384";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio209384_track_files, R.array.Audio209384_track_titles, R.array.Audio209384_track_descriptions, R.array.Audio209384_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.currentPlaylist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                // The chained assignment sets both flags from one check. After recreation, the
                // restored values are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209384_track_types, R.array.Audio209384_track_files);
            }
            if (Audio209384_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys then adjust playback.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.showContentAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the window manager service name.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 derives colors from the toolbar theme. onToolbarSwatchReady may override them later.
        this.applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 3 is the "getting track info" progress dialog and 2 is the info view.
        // Both are prepared in onPrepareDialog.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling drops the task and the pending item, so a later recreation
                        // does not restart the fetch. removeDialog makes the next request build a
                        // fresh dialog.
                        if (Audio209384.this.trackInfoTask != null) {
                            Audio209384.this.trackInfoTask.cancel(true);
                            Audio209384.this.trackInfoTask = null;
                            Audio209384.this.gettingTrackInfo = null;
                            Audio209384.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio209384.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio209384.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced onto the toolbar with its icon, or removed when disabled.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and any animation requested
        // earlier is replayed now that the item exists.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        // Nulled so callbacks arriving after destruction see no service.
        this.audioService = null;
        // A blinking time label stops with the activity.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Prefers the service's title, unless it is the no_track placeholder, and appends the
            // uri for items that show it. Without a loaded service track it uses the playlist's
            // current item, and finally the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.currentPlaylist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ThemeColorHelper.getAppName(this, this.appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshList can restore it
                // once the new playlist arrives.
                this.savePosition();
                this.expandPlaylist();
                Audio209384.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items report false, so the base class also sees them after the mode
                // change.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items need a playlist. Without one they change nothing and pass to the
                // base class.
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    // Scrolls the list to the playlist's current index.
                    this.layoutManager.scrollToPosition(this.currentPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets the list position survive leaving the screen.
        this.savePosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info view only while showingTrackInfo is set. Each section's heading, divider
        // and text become visible together when its value is non-empty, and gone together
        // otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text, when a non-zero offset can take effect.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio209384.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks a fetch by source. Live streams use the remote task, unless the uri matches
            // the last failure, which shows an empty result at once. Assets are opened from the
            // APK. Everything else is read by uri. Each task reports through a listener that ends
            // in showTrackInfo.
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio209384$16(this, audioItem));
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    TrackInfoListener listener = new Audio209384$17(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.currentPlaylist.folder;
                            // The asset path is the playlist folder joined to the uri. For
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3", and an
                            // empty or null folder gives just "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            // A failed asset open clears the task and pending item before posting
                            // the follow-up, so nothing is left waiting.
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio209384$18(this, audioItem));
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                        this.trackInfoTask = localTask;
                        localTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio209384$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Runs each time the menu opens, so the checked entries follow the stored modes
                // even after the buttons changed them.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The index comes from the pending field
     * that was stored when the request was made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequest = -1;
        this.pendingIndex = -1;
    }

    /**
     * Coming back to the activity, an expanded playlist is rebuilt, and a saved one is reloaded
     * with a max age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Other statuses, and non-expandable playlists, need no reload.
        if (this.playlistExpandable) {
            AdsHelper.refresh();
            PlaylistStatus playlistStatus = Audio209384_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is parcelled only when a fetch is in progress, so a restore reads null
        // otherwise.
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog is open. Otherwise no value is
        // written, and a restore reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Rebinds the service unless a bind is already in place or pending, registers the three
     * receivers that onStop removed, and redraws the seek bar to catch up on anything missed while
     * stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // START with player type 0 is the bind intent. BIND_AUTO_CREATE creates the service if
            // needed.
            Intent intent = new Intent("com.welvilor.orgdangdut2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welvilor.orgdangdut2018.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Service broadcasts carry the DEFAULT category. AudioServiceReceiver sorts them by
            // action.
            IntentFilter intentFilter = new IntentFilter("com.welvilor.orgdangdut2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welvilor.orgdangdut2018.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        // Receives the manager's load, expand, save and error results for this activity's
        // playlist.
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop, unless the manager is already saving.
        if (this.playlistExpandable && !Audio209384_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // A bind that has not connected yet, or whose service disconnected, is unbound too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached view references are dropped, so the next start finds them again and refreshes the
        // title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background alone. The foreground is applied
        // either way, and -1 there means "derive from the theme".
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(foregroundColor);
    }

    // Skips the base activity's leave-hint handling.
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the controls stub, the list and the ad area.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts. It only
     * reads the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welvilor.orgdangdut2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, then sync the service, rebuild the list and redraw the indicators. LOADED also
     * saves the list and redraws the seek bar. NOT_LOADED starts an expansion. SAVED is ignored,
     * and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the playlist held before it is replaced below. The service
                // receives the new playlist only if it is bound and either has no playlist or has
                // one matching ours. A null service also leaves updateService false, which keeps
                // the setPlaylist call below from running on null.
                if (Audio209384.this.audioService == null
                        || Audio209384.this.audioService.getPlaylist() != null && !Audio209384.this.audioService.getPlaylist().matches(Audio209384.this.currentPlaylist)) {
                    updateService = false;
                }
                // Modes are read before the playlist is replaced, so the stored preferences
                // override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Audio209384.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio209384.this.getShuffleMode();
                Playlist playlist = Audio209384_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio209384.this.currentPlaylist = playlist;
                    Audio209384.this.currentPlaylist.repeatMode = repeatMode;
                    Audio209384.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio209384.this.syncServicePlaylist(Audio209384.this.currentPlaylist);
                    Audio209384.this.refreshList();
                    Audio209384.this.updateModeIndicators();
                    // The loaded playlist is written back through the manager right away.
                    Audio209384.this.savePlaylist();
                    if (updateService) {
                        Audio209384.this.audioService.setPlaylist(Audio209384.this.currentPlaylist);
                        Audio209384.this.audioService.startIndex = 0;
                    }
                    Audio209384.isProgressTrackingEnabled();
                    Audio209384.this.updateSeekBar();
                    Audio209384.isSeekLoggingEnabled();
                    // A service left paused on this playlist makes the time label blink again
                    // after the reload.
                    if (Audio209384.this.audioService != null && Audio209384.this.isPlayingCurrentPlaylist()
                            && Audio209384.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio209384.this.startBlinking();
                    }
                    Audio209384.isCachingEnabled();
                }
            } else if ("com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio209384.this.expandPlaylist();
            } else if ("com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service decision as for a load, again made against the playlist held before
                // the replacement.
                if (Audio209384.this.audioService == null
                        || Audio209384.this.audioService.getPlaylist() != null && !Audio209384.this.audioService.getPlaylist().matches(Audio209384.this.currentPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio209384.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio209384.this.getShuffleMode();
                Playlist playlist = Audio209384_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio209384.this.currentPlaylist = playlist;
                    Audio209384.this.currentPlaylist.repeatMode = repeatMode;
                    Audio209384.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio209384.this.syncServicePlaylist(Audio209384.this.currentPlaylist);
                    Audio209384.this.refreshList();
                    Audio209384.this.updateModeIndicators();
                    if (updateService) {
                        Audio209384.this.audioService.setPlaylist(Audio209384.this.currentPlaylist);
                        Audio209384.this.audioService.startIndex = 0;
                    }
                    Audio209384.isCachingEnabled();
                }
                // Runs whether or not a playlist came back, so the spinner stops even on an empty
                // expansion.
                Audio209384.this.stopRefreshAnimation();
            } else if (!"com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welvilor.orgdangdut2018.Audio209384.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio209384.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio209384.isCachingEnabled();
        }
    }

    /**
     * All service broadcasts are ignored while the service is on another playlist, so a second
     * player screen's playback does not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio209384.this.isPlayingCurrentPlaylist()) {
                if ("com.welvilor.orgdangdut2018.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.welvilor.orgdangdut2018.extra.STATE");
                    intent.getIntExtra("com.welvilor.orgdangdut2018.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a valid PlaybackState name. A missing or unknown
                    // value makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (Audio209384.this.audioService != null) {
                                Audio209384.this.setTrackTitle(Audio209384.this.audioService.getTrackTitle());
                            }
                            Audio209384.this.updatePlayPauseButtons(true);
                            Audio209384.this.stopBlinking();
                            if (Audio209384.this.seekBar != null) {
                                Audio209384.this.seekBar.setProgress(0);
                            }
                            Audio209384.this.setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio209384.this.resetSeekBar();
                            Audio209384.this.updatePlayPauseButtons(false);
                            Audio209384.this.stopBlinking();
                            // Stopping blanks the title, except when it already shows the no_track
                            // text. A null statusText is left alone.
                            if (Audio209384.this.statusText != null && !Audio209384.this.statusText.equals(Audio209384.this.getString(R.string.no_track))) {
                                Audio209384.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio209384.isProgressTrackingEnabled();
                            Audio209384.this.updateSeekBar();
                            Audio209384.this.updatePlayPauseButtons(true);
                            Audio209384.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Audio209384.this.updatePlayPauseButtons(false);
                            Audio209384.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Redrawn after every state change, so list rows can show the new playing
                    // state.
                    RecyclerView.Adapter adapter = Audio209384.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welvilor.orgdangdut2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio209384.this.seekBar != null) {
                        int position = intent.getIntExtra("com.welvilor.orgdangdut2018.extra.SEEK_POSITION", 0);
                        Audio209384.this.seekBar.setProgress(position);
                        Audio209384.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio209384.isSeekLoggingEnabled();
                    }
                } else if ("com.welvilor.orgdangdut2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Audio209384.isNowPlayingTextEnabled();
                    String nowPlaying = intent.getStringExtra("com.welvilor.orgdangdut2018.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // While the service is stopped, new text blanks the title instead of
                        // showing stale text, unless no_track is already shown. Missing or empty
                        // text shows no_track.
                        if (Audio209384.this.audioService != null && Audio209384.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio209384.this.statusText != null
                                && !Audio209384.this.statusText.equals(Audio209384.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio209384.this.getString(R.string.no_track);
                    }
                    Audio209384.this.setTrackTitle(nowPlaying);
                } else if (!"com.welvilor.orgdangdut2018.broadcast.TRACK_CHANGED".equals(action)
                        && "com.welvilor.orgdangdut2018.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.welvilor.orgdangdut2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio209384.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback state, off the main thread.
     * owner must be set before execute. It returns whether any record changed, so onPostExecute
     * redraws the list only when needed. Both loops check isCancelled before each item, so
     * cancelling in onStop stops the work early.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        Audio209384 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            if (this.owner.currentPlaylist != null && this.owner.cacheService != null) {
                boolean cacheEnabled = CachePolicy.keepCached();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean samePlaylist = this.owner.currentPlaylist.matches(this.owner.audioService.getPlaylist());
                    // On another playlist the empty item stands in, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.owner.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                // A downloaded flag is cleared when the policy does not keep
                                // cached files, or when the file is gone. For example, if
                                // keepCached is false, every downloaded record is reset.
                                if (cacheItem.downloaded && !(cacheEnabled && this.owner.isCachedFilePresent(uri))) {
                                    this.owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable items that are not live
                                // streams are started, without autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        this.owner.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service sets nothing
                            // here.
                            if (samePlaylist && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled. Playback states
                    // are left as they are.
                    int count = this.owner.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.owner.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.owner.cacheService.contains(uri) && this.owner.cacheService.getItem(uri).downloaded && !(cacheEnabled && this.owner.isCachedFilePresent(uri))) {
                                this.owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task, an unchanged result or a missing list skips the redraw.
            if (!this.isCancelled() && changed && this.owner.recycler != null) {
                RecyclerView.Adapter adapter = this.owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
