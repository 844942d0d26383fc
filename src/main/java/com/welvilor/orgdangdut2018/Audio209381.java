package com.welvilor.orgdangdut2018;

import android.Manifest;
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

/**
 * The activity is its own click listener for the music control buttons and its own PlaylistAdapter
 * listener, so a tap on a row arrives in onTrackSelected and a long press builds its menu in
 * onCreateTrackContextMenu.
 */
public class Audio209381 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackSelectionListener,
        PlaylistAdapter.TrackMenuListener

{
    private static boolean isFirstLaunch = true;

    // activity reachability
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    // activity title
    private static final int ACTIVITY_TITLE_RES_ID = R.string.Audio209381_activity_title;

    // file that the playlist will be saved to
    private static final String REMOTE_PLAYLIST_FILE = "Audio209381" + "_playlist.json";

    // file that the cache state will be saved to
    private static final String CACHE_FILE = "Audio209381" + "_cache.dat";

    // media type of the player
    private static final String MEDIA_TYPE = "Audio";

    // shared preferences holding the playback modes
    private static final String PREFERENCES_FILE_NAME = "com.welvilor.orgdangdut2018.AudioActivity";
    /**
     * Both mode keys live in the PREFERENCES_FILE_NAME file and hold enum constant names, written
     * by setShuffleMode and setRepeatMode and read back with valueOf in getShuffleMode and
     * getRepeatMode, so a stored value has to match a constant name exactly.
     */
    private static final String PREFERENCES_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCES_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    // activity preferences keys
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * These keys go to the activity's own getPreferences file, not the mode file above;
     * savePreferencesState writes all three, and refreshPlaylistAdapter reads only KEY_LIST_INDEX
     * back to restore the scroll position.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    // context menu groups
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * A context menu item carries the track index as its item id and one of these values as its
     * group id, and onContextItemSelected switches on the group. onCreateTrackContextMenu adds
     * only the track info, ringtone, notification, alarm and share groups; the other values are
     * handled in the switch when an item carries them.
     */
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    /**
     * Starts a cache download and asks the cache service to begin playback once it is done,
     * through the AUTOPLAY extra or the third download argument.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_CACHE_FILE = 11;
    /**
     * Same download path as the group above, but with autoplay off.
     */
    private static final int CONTEXT_DOWNLOAD_CACHE_FILE = 12;
    /**
     * Cancels a running cache download for the track rather than starting one.
     */
    private static final int CONTEXT_CACHE = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    /**
     * Resets the saved playback position of a track to zero, and also seeks the player when the
     * track is the current one.
     */
    private static final int CONTEXT_RESET_PROGRESS = 18;
    private static final int CONTEXT_DELETE_CACHE_FILE = 19;

    // permission request codes
    private static final int PERMISSION_RINGTONE = 1;
    /**
     * Each permission code serves twice: as the request code given to
     * ActivityCompat.requestPermissions and returned in onRequestPermissionsResult, and as the
     * ringtone kind that requestStoragePermission maps to a RingtoneManager type.
     */
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches on it to carry on with the storage permission step.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog is shown first, and onPrepareDialog starts the fetch when it opens;
     * showTrackInfo later removes it and shows DIALOG_TRACK_INFO with the fetched text.
     */
    static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    /**
     * progressUpdater reposts itself at this interval, so while a track plays the seek bar and
     * current time label advance once per second.
     */
    private static final long PROGRESS_UPDATE_RATE_MILLISECS = 1000L;

    // maximum age of a saved playlist before it is expanded again
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // background color of the music controls
    private int toolbarColor;

    // current track status string from broadcast
    private String statusText;

    /**
     * Filled in asynchronously by playbackServiceConnection, so it stays null until the bind
     * completes; most callers check it before use, and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; a null value means it is not registered,
     * which keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Obtained from cacheServiceConnection; when null, the download and delete actions fall back
     * to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so a sync started while visible does not finish against a
     * stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved with the instance state and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info strings below are what the dialog shows; they are filled by showTrackInfo or
     * the track info listeners and saved in the bundle so a recreated activity can show the same
     * dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched; set before the progress dialog opens, read by
     * onPrepareDialog to start the fetch, saved as a Parcelable, and cleared by showTrackInfo, a
     * cancelled progress dialog or onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running track info task, if any; cancelled and cleared when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    BackgroundTask trackInfoTask;
    /**
     * Saved under "LastBad7Html"; isNewUri compares stream URIs against it.
     */
    volatile String lastCheckedUri;
    /**
     * True when the resource arrays describe tracks the playlist manager has to expand; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * True only after a fresh creation with no saved state; it is consumed once, by whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a bound service.
     */
    private boolean autoPlayOnStart;

    // retain instance
    private boolean retainingInstance;

    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and null again when the refresh item is removed because
     * no refresh action is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once the refresh item is available.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu; set for expandable playlists and
     * kept across recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it and showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist; null until it is built from resources or delivered by the
     * playlist manager, and possibly replaced by the service's own instance when the two match.
     */
    private Playlist playlist;
    private AudioCacheStore cacheMonitor;
    /**
     * Looked up again in each updateSeekBar call and cleared in onStop, so a stopped activity
     * keeps no reference to the old view.
     */
    private SeekBar seekBar;

    // time-related current and total labels
    private TextView timeCurrentView;
    /**
     * Both time labels are found lazily by setCurrentTimeText and setTotalTimeText on first use.
     */
    private TextView timeTotalView;

    /**
     * Cleared in onStop and playTrackAt so that the next updateSeekBar, which sets the title only
     * while this is null, writes the title of the new track.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // app name string id
    int appNameResId = -1;

    // permission request code & extra for pending actions
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest while a permission answer is outstanding;
     * -1 in either field means no pending ringtone request.
     */
    private int pendingPermissionExtra = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // toast to show status messages
    private Toast toast = null;

    // control colors
    private int primaryColor = -536870913;
    /**
     * Starting tints for the controls; updateControlColors replaces both during onCreate and again
     * when the toolbar swatch arrives.
     */
    private int accentColor = -536870913;

    /**
     * A bind is requested at most once per visible period; onStop unbinds when either flag is set
     * and clears both, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries and the matching actions; all of them start
     * out true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current blink phase; titleBlinker reads and flips it on each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper,
     * the one the dialogs are shown from.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 until it is read.
     */
    private int rotation = -1;

    /**
     * Class that listens to the service bind operation.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        // Runs once the bind made in onStart or playTrackAt completes, and is the first point
        // where audioService can be used.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to LocalBinder and the service taken from its serviceRef; a
            // binder of any other type would throw ClassCastException here.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            // update the status of all the things that depend on the AudioService instance
            updateSeekBar();
            // A service already paused when the activity connects gets the blinking time label
            // right away, as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases follow: the service's non-empty playlist matches ours and replaces it,
            // it has a different non-empty playlist and is left alone, or it has none or an empty
            // one and receives ours.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Adopting the service's instance makes the list show the service's current
                    // index and state; both playlists now refer to one object, so later changes
                    // made by either side show on both.
                    if (playlist.matches(currentPlaylist)) {
                        // use the service's playlist instance
                        playlist = currentPlaylist;
                        // Clears the start index and the resume flag on the service so that
                        // connecting alone does not jump playback to another track or resume it.
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service had no tracks, so it takes this playlist with no start index and
                    // no resume.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }
                if (autoPlayOnStart) {
                    // play the first track on a fresh start, as refreshPlaylistAdapter does: only
                    // when the service is stopped, or paused on a different playlist
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        // For example, with the service stopped, or paused on another playlist,
                        // the first row starts playing; with the service paused on this same
                        // playlist, nothing starts and the user resumes it.
                        playTrackAt(0);
                    }
                    // Cleared whether or not playback started, so a later reconnect during the
                    // same activity never starts it again.
                    autoPlayOnStart = false;
                }
            }

            // if these update before the service is actually bound, then they cannot set themselves correctly above
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Class that listens to the cache service bind operation.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the playback connection, then the cache service is asked to
            // load the state saved in CACHE_FILE.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the monitor with the connection keeps cache state from a gone service from
            // being used.
            cacheMonitor = null;
        }
    };

    /**
     * Toggles the visibility of the current time label.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current phase and then flips it, so the label alternates visible,
        // invisible, visible; nothing happens until the label has been looked up.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reusable runnable that updates the progress bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Both the service and the seek bar are needed; after onStop nulls the seek bar, a
            // pending run ends here without reposting.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position, and the label falls back
                    // to 0:00.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // The loop continues only while playing, so a pause or stop ends it, and
                    // updateSeekBar or a Playing broadcast starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_RATE_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout has to exist before the control stub is inflated and the buttons are looked
        // up below.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio209381_activity_title);
        // The controls come from a ViewStub that is swapped for the music_controls layout; NO_ID
        // as inflated id leaves the inflated root with the id it has in its own layout.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields, so updatePlayPauseButtons can later toggle them
        // without another lookup.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all share onClick, which tells them apart by view id.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The adapter is not attached here; refreshPlaylistAdapter sets it once a playlist exists,
        // which may be after a broadcast from the playlist manager.
        playlistRecycler = findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);
        // -1 means the app name is not resolved yet. The value is passed to
        // ThemeColorHelper.getAppName when a share text is built.
        if (appNameResId == -1) {
            // Looked up once and then reused by both share paths.
            appNameResId = ThemeColorHelper.getAppNameResId(this);
        }
        // True when the previous instance was fetching track info or showing the dialog, which
        // makes the saved playlist reload with a maximum age of 0 below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // The keys mirror onSaveInstanceState, so the dialog text, its scroll offset and the
            // pending fetch come back after recreation.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastCheckedUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null || wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last status text is shown again at once rather than waiting for the next
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Menu and expandability flags are restored as well, because the options menu is
            // rebuilt after recreation.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A recreation for a configuration change has saved state and so never autoplays; only a
        // fresh launch does.
        autoPlayOnStart = savedInstanceState == null;
        // When the manager is not busy, the playlist is either loaded from the saved file or built
        // at once from resources; when it is busy, its broadcast will supply the playlist later.
        if (!Audio209381_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio209381_track_types,
                    R.array.Audio209381_track_files);
            if (playlistIsExpandable) {
                // Expandable playlists offer a refresh action; the list itself arrives through
                // PLAYLIST_LOADED, or through PLAYLIST_NOT_LOADED followed by an expansion.
                needRefreshAction = true;
                // reload the saved playlist immediately when restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio209381/playlist_686053_611519_209381";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio209381_track_files,
                        R.array.Audio209381_track_titles,
                        R.array.Audio209381_track_descriptions,
                        R.array.Audio209381_track_types);
                // The stored shuffle and repeat modes are copied in before build, so a fresh list
                // starts in the user's last modes.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The activity's class name is stored with the playlist.
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                // Attaches the adapter and may autoplay, but only when the service is already
                // bound; otherwise onServiceConnected handles autoplay.
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio209381_track_types, R.array.Audio209381_track_files);
            }
            // Shows the spinner, or defers it until the menu exists, while an expansion is still
            // running.
            if (Audio209381_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.showContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display service is cast to WindowManager and its current rotation kept in the
        // rotation field.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks updateControlColors to take the control color from the toolbar theme until a
        // toolbar swatch supplies one.
        updateControlColors(-1);
    }

    /**
     * Called when a context menu item is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // retVal stays true for every handled group; the default branch returns the superclass
        // result directly.
        boolean retVal = true;
        int index = item.getItemId();
        // An item id of NO_POSITION (-1) carries no track, so the item goes to the superclass.
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm sound share one flow: with write-settings
                // access the storage permission is checked next, otherwise the write-settings
                // screen is offered first, and onActivityResult then resumes at the storage step
                // with the same type and index.
                case CONTEXT_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_RINGTONE, index);
                        } else {
                            requestSettingsPermission(PERMISSION_RINGTONE, index);
                        }
                    }
                    break;
                }
                case CONTEXT_NOTIFICATION_SOUND: {
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case CONTEXT_ALARM_SOUND: {
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_ALARM, index);
                        } else {
                            requestSettingsPermission(PERMISSION_ALARM, index);
                        }
                    }
                    break;
                }
                // The share text comes from getNowPlayingText for the long-pressed row, not for
                // the playing track; errors are shown as toasts and no intent is sent.
                case CONTEXT_SHARE: {
                    if (shareAllowed) {
                        Intent intent = null;
                        String text;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                text = getNowPlayingText(audioItem);

                                // if the user is not currently listening to anything a "placebo" message will be displayed
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColorHelper.getAppName(this, appNameResId));
                                }

                                // A plain-text ACTION_SEND intent lets the user choose any app
                                // that accepts shared text.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only the pending item is recorded here; the fetch itself starts in
                // onPrepareDialog when the progress dialog opens.
                case CONTEXT_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.source.isLiveStream();
                            // get track info in background
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Live streams and items that are not cacheable are skipped. With a bound cache
                // service the download is started directly; otherwise an intent with the same URI
                // and autoplay flag reaches the service.
                case CONTEXT_DOWNLOAD_AND_PLAY_CACHE_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                // download with auto-start
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // the service is created by the system to handle the request
                                Intent intent = new Intent("com.welvilor.orgdangdut2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvilor.orgdangdut2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welvilor.orgdangdut2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // The break inside the bound-service branch leaves the switch, so the intent below
                // is sent only when there is no bound cache service.
                case CONTEXT_DOWNLOAD_CACHE_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                // download without autostart
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            // the service is created by the system to handle the request
                            Intent intent = new Intent("com.welvilor.orgdangdut2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welvilor.orgdangdut2018.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welvilor.orgdangdut2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Needs a bound cache service; without one, nothing is cancelled.
                case CONTEXT_CACHE: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_PLAY_TRACK: {
                    // play the specified track
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Same action as CONTEXT_PLAY_TRACK: both call playTrackAt with the row index.
                case CONTEXT_PLAY: {
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause is sent only when the service holds this playlist and the row is its
                // current track; for any other row the item does nothing.
                case CONTEXT_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Same guard as pause: only the current track of a playlist the service is holding
                // can be stopped from its row.
                case CONTEXT_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current track the player also seeks to 0; for any other row only the
                // saved cache progress is cleared. Without a cache service and with a row that is
                // not current, didReset stays false and the list is not refreshed.
                case CONTEXT_RESET_PROGRESS: {
                    if (audioService != null && playlist != null) {
                        boolean didReset;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // clear autoplay and let the user decide when to play this track
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            didReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            didReset = true;
                        } else {
                            didReset = false;
                        }

                        if (didReset) {
                            // force an update of the list display
                            final RecyclerView.Adapter playlistAdapter = playlistRecycler.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // The break after the direct call leaves the switch, so the DELETE intent is sent
                // only when no cache service is bound.
                case CONTEXT_DELETE_CACHE_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                                break;
                            }
                            // the service is created by the system to handle the request
                            Intent intent = new Intent("com.welvilor.orgdangdut2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welvilor.orgdangdut2018.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }

                // Unknown groups belong to menus added elsewhere and are passed on.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    /**
     * Called when an activity is called to return a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result code, so canWriteSettings is checked again
        // instead of reading resultCode.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continues the interrupted ringtone request with the type and index saved before
                // the settings screen opened.
                if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionExtra);
                }
            } else {
                // Access was not given, so the pending request is dropped.
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancelling the task keeps its callbacks from posting dialogs to a destroyed activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        // A blinking time label stops with the activity.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    /**
     * Called when the back button is pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view is clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Views are told apart by id, and each button first checks that the service or
            // playlist it needs is available.
            final int id = view.getId();

            if (id == R.id.play) {
                // The service first receives this playlist, then the play action with the
                // playlist's current index, or 0 without a playlist, and player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.welvilor.orgdangdut2018.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.welvilor.orgdangdut2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service is playing this playlist it moves to the previous track
                // itself; otherwise only the local current index moves and the list is redrawn,
                // without starting playback.
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else // activity just started and has the playlist, but the playlist is not playing yet
                {
                    if (playlist != null) {
                        playlist.previous();
                        // update playlist UI here
                        final RecyclerView.Adapter playlistAdapter = playlistRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Mirrors the previous button: the service skips when it holds this playlist,
                // otherwise the local index advances as a manual skip and the list is redrawn.
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // activity just started and has the playlist, but the playlist is not playing yet
                    if (playlist != null) {
                        // treat this as a skip forward
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // update playlist UI here
                        final RecyclerView.Adapter playlistAdapter = playlistRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // toggle the shuffle modes
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between the two shuffle modes and shows a toast with the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle through repeat modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when the options menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated first and then trimmed, so removed items never show.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share always appears in the action bar with its own icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in a field so the spinner can be attached; a spinner request
        // made before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when a dialog is being created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The dialog view is kept in trackInfoView because its fields are filled in
            // onPrepareDialog, not here; OK and cancel both mark it as no longer showing.
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = trackInfoDialogBuilder.create();
                break;
            }

            // An indeterminate spinner shows while track info loads; cancelling it stops the task
            // and removes the dialog so it is built anew next time.
            case DIALOG_PROGRESS_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // make sure track info task is cancelled and won't update anything
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called when an options menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items clear needSuper and return true; all others reach the superclass.
        boolean needSuper = true;

        switch (item.getItemId()) {
            // Prefers the service's current track title, skipping the no_track placeholder, and
            // appends the URI when the item shows it; for example title Song gives the
            // listening_to text for Song, then a space and the URI.
            case R.id.share: {
                AudioItem audioItem;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    audioItem = playlist.getCurrentItem();

                    text = getNowPlayingText(audioItem);
                }

                // if the user is not currently listening to anything a "placebo" message will be displayed
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColorHelper.getAppName(this, appNameResId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                needSuper = false;
                break;
            }

            // Stop is handled even without a service, so the item never reaches the superclass.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                needSuper = false;
                break;
            }

            // The list position is saved first, then a new expansion starts and the refresh
            // spinner appears.
            case R.id.refresh: {
                savePreferencesState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                needSuper = false;
                break;
            }

            // Both shuffle items leave needSuper true, so the superclass also sees them after the
            // mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat changes need a playlist; without one, nothing changes and the item goes to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    needSuper = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    needSuper = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    needSuper = false;
                }
                break;
            }

            // Scrolls to the current track, or reports that there is none.
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                needSuper = false;
                break;
            }
        }
        return (needSuper) ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Called when the activity goes into the background.
     */
    @Override
    protected void onPause() {
        // Saving on every pause keeps the list position and current track even if the process is
        // killed while in the background.
        super.onPause();

        savePreferencesState();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is being recreated.
        retainingInstance = false;
    }

    /**
     * Called before showing a dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each section after the title pairs a heading, a separator line and a text view; all
            // three show when the value is non-empty and are all hidden when it is null or empty.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    View separatorView;

                    // An empty title falls back to the track_has_no_title string, so the title
                    // line is never blank.
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    separatorView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setText(trackInfoAlbum);
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setText(trackInfoYear);
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setVisibility(View.GONE);
                        }
                    }

                    // Filled only by showTrackInfo, with the status, listener counts and bitrate
                    // of a live stream.
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    // The description is the only section that restores a scroll offset, since it
                    // is the one that can be long.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // restore the scroll position once the view has been laid out
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // Posting waits until the newly shown text is laid out, because
                            // scrolling before that would be clamped to a shorter height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_PROGRESS_TRACK_INFO: {
                // A live stream is queried remotely only when its URI differs from lastCheckedUri.
                // Asset tracks are opened through the asset manager, and all others are read by
                // URI. The remote task reports through showTrackInfo; the others show artist,
                // album and year themselves.
                final AudioItem audioItem = pendingTrackInfoItem;
                // The item is read from the field, so a fetch restored from the bundle after
                // recreation starts here the same way as a new one.
                if (audioItem != null) {
                    TrackInfoListener trackInfoListener;
                    if (audioItem.source.isLiveStream()) {
                        if (isNewUri(audioItem.uri)) {
                            // The task is remembered in trackInfoTask first so that cancelling the
                            // dialog can stop it.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio209381$16(this, audioItem));
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            // don't query the server again for the same URI
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    } else {
                        // Asset and local tracks share one listener; only the task type differs.
                        trackInfoListener = new Audio209381$17(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoListener);
                            trackInfoTask = task;
                            try {
                                String fileUri = audioItem.uri;
                                String folder = playlist.folder;
                                // The asset path joins the playlist folder and the track URI:
                                // folder sounds with song.mp3 gives sounds/song.mp3, while a null
                                // or empty folder leaves the URI as it is.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which leads to the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // A missing asset means the task never starts, so the pending
                                // state is cleared here and the handler shows a title-only dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio209381$18(this, audioItem));
                                }
                            }
                        } else {
                            // Any other track is read through its URI as a plain string.
                            LocalTrackInfoTask task = new LocalTrackInfoTask(trackInfoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // closed and a failure toast is shown.
                    if (handler != null) {
                        // Posted rather than run inline, so the dialog is dismissed outside this
                        // onPrepareDialog call.
                        handler.post(new Audio209381$19(this));
                    }
                }
                break;
            }

        }
    }

    /**
     * Called prior to any user interaction with a menu item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // highlight appropriate checkbox
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Shuffle has two submenu items; SEQUENTIAL checks shuffle_mode_off and every other mode
        // checks shuffle_mode_on.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int defaultShuffleMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(defaultShuffleMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat maps each mode to its submenu item and starts from repeat_mode_off, so an unknown
        // mode checks off.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int defaultRepeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        defaultRepeatMenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        defaultRepeatMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        defaultRepeatMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(defaultRepeatMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when permission requests are answered by the user.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the PERMISSION_* value sent earlier, and the track index comes from
        // pendingPermissionExtra saved when the request was made.
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every answer, granted or not, and for other request
        // codes too.
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status starts a new
        // expansion, SAVED reloads the file with a maximum age of 86400000 ms (24 hours), and any
        // other status leaves the current list.
        if (playlistIsExpandable) {
            AdsHelper.refresh();
            PlaylistStatus playlistStatus = Audio209381_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Called when the activity is being restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is about to be recreated because of a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation in progress before the superclass builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to save per-instance state so that it can be restored in onCreate(Bundle).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item goes in only when a fetch is underway; onCreate reads a missing key as
        // null, which means no fetch.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastCheckedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows and its view exists; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called at the start of the visible lifetime.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a preference change made elsewhere applies when the activity
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and player type extra
        // go along with the bind intent, and serviceBindRequested stops a second bind before the
        // first connects.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.welvilor.orgdangdut2018.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.welvilor.orgdangdut2018.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Listens for service state, position, track, now-playing text and error broadcasts while
        // visible.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welvilor.orgdangdut2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results are received while visible; both actions are accepted with no visible
        // effect.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welvilor.orgdangdut2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Playlist manager broadcasts are received only while visible, so a result that arrives
        // while stopped is missed, and onRestart checks the saved status to make up for it.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Before the service connects audioService is still null here, so the seek bar is found
        // and disabled until onServiceConnected calls this again.
        updateSeekBar();
    }


    /**
     * Called at the end of the visible lifetime.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so the save does not overlap its own
        // work.
        if (playlistIsExpandable && !Audio209381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding goes with resetting serviceBindRequested, so the next onStart binds again. A
        // bind that has not connected yet, or whose service disconnected, is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Each receiver is unregistered and cleared, so the null checks in onStart register it
        // again next time.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped and looked up again after restart; hideRefreshAction also
        // clears any deferred spinner request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        // A background of -1 leaves the controls' background as it is; the control color is
        // applied either way, with -1 falling back to the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        updateControlColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Shows the refresh progress on the refresh action, or remembers to do so once the menu exists.
     */
    private void showRefreshAction() {
        // setActionView swaps the refresh icon for the progress layout; with no menu yet, the
        // request is stored and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Hides the refresh progress on the refresh action.
     */
    private void hideRefreshAction() {
        // Clears both the spinner and any deferred request, so a later menu build does not show it
        // again.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Returns the state of the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // The stored name defaults to OFF, and valueOf throws IllegalArgumentException for a
        // stored name that matches no constant.
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREFERENCES_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // When no value came from preferences, the playlist's mode, then the service's, then OFF
        // is used.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the state of the shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Same lookup as getRepeatMode, with SEQUENTIAL as the default name and the final
        // fallback.
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREFERENCES_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the state of the shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The local playlist is shuffled at once when shuffle is turned on; turning it off only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist gets the same mode. When sameTracks reports that it holds the
        // same tracks as ours, which was just shuffled, it is not shuffled again, which covers the
        // case where onServiceConnected made both fields point to one instance.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded = true;
                if (playlist != null) {
                    if (servicePlaylist.sameTracks(playlist)) {
                        shuffleNeeded = false;
                    }
                }
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the new mode is stored before the toast appears.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREFERENCES_KEY_PLAYLIST_MODE, shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        // The options menu passes null, so menu changes show no toast, while the indicator button
        // passes text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Sequential resets the icon and tints it with the accent color; shuffle keeps the
            // current icon and tints it with the primary color, so an active mode stands out.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses its own icon, while ALL_TRACKS and OFF share the plain repeat icon
            // and differ only in tint: primary when repeating, accent when off.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist and stores it in the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service, the local playlist, the indicator and the stored preference all get the new
        // mode, in that order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREFERENCES_KEY_REPEAT_MODE, repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates both playback mode indicators from the stored modes.
     */
    private void updateModeIndicators() {
        // Reads both modes from preferences, so the indicators match what a new playlist will
        // receive.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the control color to the music controls; -1 takes it from the toolbar theme.
     */
    private void updateControlColors(int color) {
        // -1 takes the primary text color of the toolbar theme when that theme attribute resolves;
        // otherwise primaryColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        // accentColor starts equal to primaryColor and is replaced by the theme's secondary text
        // color derived from it when the theme resolves.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), primaryColor);
        }
        // Play, pause, previous, next, title and both time labels use the primary color; the
        // shuffle and repeat indicators use the accent.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(ACTIVITY_TITLE_RES_ID);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return MEDIA_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout, which holds the recycler and the music controls stub used in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Make sure we have permission to write settings.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before API 23 (M) writing system settings needs no runtime grant, so the check reports
        // true; from M on Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Requests storage permission.
     */
    private void requestStoragePermission(int ringtoneType, int index) {
        // The type and index are saved first because the rationale dialog and the permission
        // answer both arrive asynchronously.
        pendingPermissionRequest = ringtoneType;
        pendingPermissionExtra = index;

        // writing to external storage is needed to set the track as a ringtone

        final String rationaleMessage = getString(R.string.file_save_permission_request);
        final String[] storagePermission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With storage already granted the ringtone is set at once; otherwise an explanation is
        // offered when the platform asks for one, or the permission is requested directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button sends the request with the saved type as its code;
                        // negative and any other button drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio209381.this, storagePermission, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                    }
                };
                showConfirmDialog(rationaleMessage, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, storagePermission, ringtoneType);
            }
        } else {
            // Maps the request code to the RingtoneManager type, then clears the pending state
            // since nothing waits for an answer.
            switch (ringtoneType) {
                case PERMISSION_RINGTONE: {
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_NOTIFICATION: {
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_ALARM: {
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // A negative position, such as NO_POSITION, is ignored.
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry carries the row index as its item id and the action as its group id, which
        // onContextItemSelected decodes; an invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasTelephony reports a phone or cannot tell.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(CONTEXT_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(CONTEXT_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the resource string for the now playing text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // Builds the text from the title and whichever of artist, album and year are present: for
        // example title Song, artist Band and year 2001 give Song (Band, 2001), and album alone
        // gives Song (Album).
        String currentText;
        if (audioItem != null) {
            currentText = audioItem.title;
            // With no title the URI is used as it is, or an empty text when the URI is empty too;
            // the bracketed details and the URI suffix apply only when there is a title.
            if (currentText == null || currentText.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    currentText = audioItem.uri;
                } else {
                    currentText = "";
                }
            } else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    currentText = currentText + " (";
                    if (hasArtist) {
                        currentText = currentText + artist;
                        if (hasAlbum) {
                            currentText = currentText + ", " + album;
                        }
                        if (hasYear) {
                            currentText = currentText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        currentText = currentText + album;
                        if (hasYear) {
                            currentText = currentText + ", " + year;
                        }
                    } else if (hasYear) {
                        currentText = currentText + year;
                    }
                    currentText = currentText + ")";
                }

                // Items that show their URI get it appended after a space.
                if (audioItem.showsUri()) {
                    if (currentText.length() > 0) {
                        currentText += " ";
                    }
                    currentText = currentText + audioItem.uri;
                }
            }
        } else {
            currentText = "";
        }

        // The result is wrapped in the listening_to string; an empty text stays empty, so callers
        // can fall back to the app name.
        return currentText.length() == 0 ? "" : getString(R.string.listening_to, currentText);
    }

    /**
     * Plays the track immediately.
     */
    private void playTrackAt(int index) {
        // The current index is set before anything else, so even with no service the list reflects
        // the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        AudioItem currentItem = null;
        if (playlistAdapter != null) {
            currentItem = playlistAdapter.getItem(index);
        }
        // Playback starts only when the adapter returns an item for the index and a service
        // reference exists.
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play intent carries the row index, and the service is told not to resume an
            // earlier position.
            intent.putExtra("com.welvilor.orgdangdut2018.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view lets updateSeekBar write the new track's title.
            trackTitleView = null;

            // If the connection dropped, the same intent is used to bind again; otherwise the seek
            // bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Starts the service that sets the track at the given index as a ringtone of the given type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        // Each failed check shows its own toast: no external storage, no playlist, no item at the
        // index, a live stream, or a ringtone on a device without a phone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.source.isLiveStream()) {
                        // ringtones need a phone
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the ringtone type travel as extras
                            // to SetRingtoneService.
                            ringtoneIntent.putExtra("com.welvilor.orgdangdut2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.welvilor.orgdangdut2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the name of the ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String retVal;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                retVal = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                retVal = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                retVal = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return retVal;
    }

    /**
     * Returns true if the cache file for the given URI exists.
     */
    private boolean isCacheFilePresent(String uri)
    {
        // False without a cache service or with a null or empty URI; otherwise the file at the
        // service's path for the URI must exist.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Saves the state of the activity.
     */
    private void savePreferencesState() {
        // The saved position is the first fully visible row, or 0 when none is, for example while
        // the list is empty.
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor stateEditor = state.edit();
                if (stateEditor != null) {
                    stateEditor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        // The playback state is stored by enum name next to the current index.
                        stateEditor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        stateEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    stateEditor.commit();
                }
            }
        }
    }

    /**
     * Updates the seek bar.
     */
    private void updateSeekBar() {
        // Looked up anew on each call, since onStop clears the field and the view may have been
        // recreated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and keeps its last progress.
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so positions from the service map
                    // directly onto progress.
                    seekBar.setMax(audioService.getDuration());

                    // show track details only if they are not already showing
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // A position or duration of -1 shows 0:00.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second progress loop when the track is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_RATE_MILLISECS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // reinstantiate listeners, as these are instance-specific
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // A new listener is set each time because it reads the current service through
                    // this activity's fields.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // only process user-initiated seek operations
                        if (fromUser && audioService != null) {
                            // The time label follows the drag even when the service is not playing
                            // this playlist, but the player seeks only when it is.
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });

                // The play and pause buttons are brought in line with the service state at the end
                // of each refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Resets the seek bar and the current time label.
     */
    private void resetSeekBar() {
        // Unlike updateSeekBar, the view is looked up only when the field is null.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        // Starts the blink that marks a paused track.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping is skipped until the time label has been found; after stopping, the label is
        // forced visible so a blink does not leave it hidden.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the pause button while playing this playlist, else the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only when playing and the service holds
        // this playlist, play otherwise, for example while another playlist plays.
        boolean showPause = playing && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the playlists match.
     */
    private boolean isServicePlayingThisPlaylist() {
        // Compares with matches rather than by reference, and returns false without a service
        // or a playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void setCurrentTimeText(final String time) {
        // Found on first use and cached, so later updates skip the lookup.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(final String time) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when the view is missing, so the saved instance state keeps
        // the last status.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String text) {
        // One Toast is reused, so quick mode changes replace its text instead of queueing several
        // toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Lowercases MEDIA_TYPE and adds a suffix, giving audio_event.
        return MEDIA_TYPE.toLowerCase() + "_event";
    }

    /**
     * Returns true if the device has a phone, or if that cannot be determined.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone; otherwise any phone type other than
        // PHONE_TYPE_NONE counts.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requests settings permission.
     */
    private void requestSettingsPermission(int ringtoneType, int index) {
        // The pending type and index are saved before the explanation dialog, because the settings
        // screen returns through onActivityResult.
        pendingPermissionRequest = ringtoneType;
        pendingPermissionExtra = index;

        final String rationaleMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK opens the system page where this package can be allowed to write settings;
                // cancel or any other button drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welvilor.orgdangdut2018"));
                        Audio209381.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        };

        showConfirmDialog(rationaleMessage, onClickListener, onCancelListener);
    }

    /**
     * Shows a confirmation dialog with the given message.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by the which value;
        // dismissing the dialog calls the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Checks if the string differs from the last one that we checked results for.
     */
    private boolean isNewUri(String uri) {
        // A null URI is never new, so a live stream without a URI is shown without a remote query.
        return uri != null && !uri.equals(lastCheckedUri);
    }

    /**
     * Shows track info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // The task and pending item are cleared at once, while the dialog work is posted to the
        // handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next fetch
                    // builds a fresh one.
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);

                    // LoadResult.empty() is compared by reference. That result and null both show
                    // only the title, with an empty stream section.
                    if (result != null && result != LoadResult.empty()) {
                        // show the track info
                        String newline = System.getProperty("line.separator");
                        // A non-empty description from the result is appended under the title
                        // after a blank line.
                        if (result.getDescription().length() > 0) {
                            // For example, title "Song" with description "Live" gives "Song", two
                            // line separators, then "Live".
                            trackInfoTitle = item.title + newline + newline + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 means offline; any other value means online. The
                        // stream text has five lines: status, current and unique listeners, peak,
                        // max and bitrate.
                        String onlineString = result.streamStatus == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        // Listener figures come from the result's current, unique, peak and
                        // maximum counts, and the bitrate from its bitrate field.
                        String listenerString = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakString = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxString = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = onlineString + newline + listenerString + newline + peakString + newline + maxString + newline + bitrateString;
                    } else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    // A stream result carries no artist, album or year, so those sections are
                    // emptied and hidden, and the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so that onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Syncs the current track and state of the given playlist with the service and hands it to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; when the service has no playlist it
        // just receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // When the service already holds the current playlist, no index mapping is needed
                // and only the state is synced.
                if (!servicePlaylist.isSame(playlist)) {
                    // A service playlist that does not match the new one is left in place, and the
                    // method returns without handing the new one over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the service's current item;
                    // otherwise the item is looked up in the new list by identity and then by URI.
                    // For example, a track at index 4 before that sits at index 6 in the new list
                    // becomes index 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == RecyclerView.NO_POSITION || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == RecyclerView.NO_POSITION) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = RecyclerView.NO_POSITION;
                        }
                    }
                    // An index that could not be found is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // sync the state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The start index is cleared so the handover alone does not jump playback.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the playlist in the list, restores its scroll position and starts playback on a fresh start.
     */
    private void refreshPlaylistAdapter() {
        // The adapter is created on first use with this activity as context and both listeners,
        // and later only given the new playlist, which keeps the recycler's scroll state.
        if (playlistRecycler != null) {
            if (playlistRecycler.getAdapter() == null) {
                playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio209381));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the row saved by savePreferencesState, or to row 0 when none was
                // saved.
                int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The service is checked here as in onServiceConnected: the first track plays only
            // when the service is stopped, or paused on another playlist, and the flag is cleared
            // either way.
            if (autoPlayOnStart && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Loads the saved playlist through the playlist manager service.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The file name and maximum age go to the manager; the outcome arrives as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED.
        Intent playlistManagerIntent = new Intent("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.action.LOAD", null, this, Audio209381_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME", REMOTE_PLAYLIST_FILE);
        playlistManagerIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistManagerIntent);
    }

    /**
     * Saves the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist is handed over through setCurrentPlaylist, not as an intent extra; the
        // intent carries only the file name.
        final Intent playlistManagerIntent = new Intent("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.action.SAVE", null, Audio209381.this, Audio209381_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME", REMOTE_PLAYLIST_FILE);
        Audio209381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Restarts playlist expansion.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, and the playlist handed over is built
        // from an expander with the current modes.
        final Intent playlistManagerIntent = new Intent("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio209381_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio209381/playlist_686053_611519_209381";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio209381_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The resource array ids go as extras along with the file name and a flag asking for a
        // save once expansion ends.
        playlistManagerIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209381_track_files);
        playlistManagerIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209381_track_titles);
        playlistManagerIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209381_track_descriptions);
        playlistManagerIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209381_track_types);

        playlistManagerIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME", REMOTE_PLAYLIST_FILE);
        playlistManagerIntent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);

        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshAction();
    }

    /**
     * Broadcast receiver for audio service updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // playlist's updates never reach these controls.
            final String action = intent.getAction();

            if (isServicePlayingThisPlaylist()) {
                // The STATE extra has to name a PlaybackState constant, since valueOf throws for
                // anything else.
                if ("com.welvilor.orgdangdut2018.broadcast.STATE_CHANGED".equals(action)) {
                    final String newState = intent.getStringExtra("com.welvilor.orgdangdut2018.extra.STATE");
                    intent.getIntExtra("com.welvilor.orgdangdut2018.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(newState)) {
                        // Preparing shows the new title and the pause button, stops any blink and
                        // sets the bar and label to zero before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            // update the player button
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            if (seekBar != null) {
                                // reset the seek bar to its initial position
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar, shows the play button and clears the title
                        // unless it already shows the no_track placeholder.
                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing refreshes the whole bar, which also restarts the progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;

                        // Paused shows the play button and starts the blinking time label.
                        case Paused:
                            // update the play/pause buttons
                            updatePlayPauseButtons(false);

                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // reflect playlist item selection and caching in the UI
                    final RecyclerView.Adapter playlistAdapter = playlistRecycler.getAdapter();
                    // Each state change redraws the list so row highlighting follows the service.
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else if ("com.welvilor.orgdangdut2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // The bar and label jump to the position in the broadcast, for example after a
                    // seek made by the service.
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.welvilor.orgdangdut2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.welvilor.orgdangdut2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder, while a text arriving while
                    // stopped is replaced by an empty title unless the placeholder is already
                    // shown.
                    String nowPlayingText = intent.getStringExtra("com.welvilor.orgdangdut2018.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // clear the text when nothing is playing
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.welvilor.orgdangdut2018.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.welvilor.orgdangdut2018.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title, and a broadcast without one changes
                    // nothing.
                    final String errorMessage = intent.getStringExtra("com.welvilor.orgdangdut2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService becomes false when there is no service, or when the service holds a
            // playlist that does not match the current one, so the service's list is replaced only
            // when it had none or matched.
            boolean updateService = true;
            final String action = intent.getAction();

            if ("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist is replaced, so the loaded list takes the
                // user's current modes rather than the saved ones.
                final Playlist.RepeatMode oldRepeat = getRepeatMode();
                final Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio209381_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    // The service's current index is carried over first, then the list and
                    // indicators are refreshed.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is saved again right away.
                    savePlaylist();
                    if (updateService) {
                        // send the new list to the service
                        audioService.setPlaylist(playlist);
                        // Clears the service's start index after handing over the loaded list.
                        audioService.startIndex = 0;
                    }
                    // The seek bar is refreshed, and a paused service on this playlist starts the
                    // blink again.
                    updateSeekBar();
                    if (audioService != null && isServicePlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a new expansion starts.
                expandPlaylist();
            } else if ("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that the list is not saved here, since
                // expandPlaylist already asked for a save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode oldRepeat = getRepeatMode();
                final Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio209381_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        // send the new list to the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.welvilor.orgdangdut2018.Audio209381.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status has an effect, hiding the spinner; other statuses
                // are ignored.
                final String status = intent.getStringExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for ringtone service results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welvilor.orgdangdut2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the player and the files present.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are synced.
         */
        Audio209381 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // changed records whether any cache entry was updated, which decides whether the list
            // is redrawn.
            boolean changed;
            // Without a playlist or a cache service there is nothing to sync and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache policies are read once, before looping over the tracks.
                boolean cachingEnabled = CachePolicy.keepCached();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item is the service's only when it holds this playlist;
                    // otherwise an empty item is used so that no row counts as current.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so cancelling in onStop ends it
                    // early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                // A download is marked as not downloaded when caching is off or
                                // its file is gone.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // the cache entry is stale when its file is gone
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCacheFilePresent(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, a queued cacheable track that is not a
                                // live stream starts downloading; otherwise a playing or streaming
                                // entry that is not the current track is set to STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service's state, and changed is set even when the entry
                            // already had that state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only downloaded flags are checked, since no track can be
                    // current.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded && !(cachingEnabled && activity.isCacheFilePresent(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The flag is boxed because AsyncTask passes results as Object.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The result is read back as the Boolean returned by doInBackground.
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a task that was not cancelled, when something changed
            // and the recycler exists.
            if (!isCancelled() && changed && activity.playlistRecycler != null) {
                RecyclerView.Adapter playlistAdapter = activity.playlistRecycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
