/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in play/pause buttons, a seek bar, time labels and
 * shuffle/repeat indicators. The playlist is either built at once from resource arrays or, when
 * expandable, handed over through Audio209376_PlaylistManager. That manager's LOAD, EXPAND and
 * SAVE intents answer with broadcasts that replace the playlist field and push it to the service.
 * Binding and the three broadcast receivers are set up in onStart and torn down in onStop.
 * Per-track context menu actions cover playback, caching, track info dialogs, sharing and setting
 * sounds through SetRingtoneService after permission prompts.
 */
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

public class Audio209376 extends AndromoActivity implements
  View.OnClickListener,
  PlaylistAdapter.TrackSelectionListener,
  PlaylistAdapter.TrackMenuListener {

  /**
   * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. A key must be
   * spelled the same on both sides, or the restored value silently falls back to null, false or 0.
   */
  private static final String LAST_BAD7_HTML = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  /**
   * Unlike the keys around them, these three name entries in the activity's own preferences,
   * written by savePlaybackPosition. Only LIST_INDEX is read back, by refreshTrackList to restore
   * the list's scroll position.
   */
  private static final String LIST_INDEX = "listIndex";
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATUS_TEXT = "StatusText";
  private static final String START_PROGRESS = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE =
    "PlaylistIsExpandable";

  /**
   * Group ids choose the action in onContextItemSelected, while each menu entry's item id carries
   * the playlist position. Every group id here and in the block below must stay distinct, because
   * that switch dispatches on the group id alone.
   */
  private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;

  /**
   * Codes 1 to 3 serve both as storage permission request codes and as the pending action held in
   * pendingRequestCode. Code 50 is used only for the result of the write-settings screen, so it
   * must not collide with them.
   */
  private static final int REQUEST_CODE_RINGTONE = 1;
  private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CODE_ALARM_SOUND = 3;
  private static final int REQUEST_SYSTEM_SETTINGS_SET_RINGTONE = 50;
  /**
   * Although declared among the request codes, 11 to 19 are context menu group ids for the cache
   * and playback entries that onContextItemSelected handles.
   */
  private static final int CONTEXT_MENU_GROUP_CACHE = 11;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_GROUP_PLAY = 14;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_SET_BEGINNING = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE = 19;
  private static boolean sFirstRun = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it with the tag
   * "material".
   */
  private static AndromoActivity.ParentChecker parentChecker =
    new AndromoActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Content of the track info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
   * copies them into views, and all of them go through the Bundle so the dialog can be rebuilt
   * after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the waiting dialog (id 3) is up. A non-null value
   * means a fetch is outstanding. It is parcelled into the Bundle so it survives recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
   */
  int appNameResId = -1;
  /**
   * The running track info task, if any. Each completion and error path sets it back to null, and
   * it is cancelled in onDestroy or when dialog 3 is cancelled.
   */
  BackgroundTask trackInfoTask;
  /**
   * Volatile because onLoadError(String, int) writes it straight from the task's listener without
   * posting to the handler. It holds the last stream uri whose lookup failed with code -1 or -3.
   */
  volatile String lastErrorHtml;
  private int toolbarSwatchColor;
  /**
   * Last text passed to setTrackTitle, kept even while the title view is missing so it can be
   * saved and restored with the Bundle.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Both hold a ringtone, notification or alarm request across the write-settings screen and the
   * permission prompt; -1 means none. Every exit path resets both together.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private Audio209376.CacheStateTask cacheStateTask;
  private boolean retainingConfig;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu replays the
   * spinner once refreshMenuItem is found.
   */
  private boolean progressStartPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for a playlist
   * that can be expanded.
   */
  private boolean refreshActionPending;
  private boolean playlistExpandable;
  private PlaylistManagerReceiver playlistReceiver;
  private Playlist playlist;
  private AudioCacheStore pendingLoad;
  private View trackInfoView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private SeekBar seekBar;
  /**
   * Default tints used until applyToolbarTheme replaces them from the toolbar theme or the swatch
   * color.
   */
  private int primaryTint = 0xdfffffff;
  private int secondaryTint = 0xdfffffff;
  /**
   * serviceBound becomes true once onServiceConnected runs, while bindRequested is true from the
   * bindService call. onStop checks both so a bind that never connected is still unbound.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Feature switches read by onCreateTrackContextMenu and onContextItemSelected; a false value
   * hides the entry and ignores a click on it.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private boolean ringtoneEnabled = true;
  @SuppressWarnings("FieldCanBeLocal")
  private boolean notificationEnabled = true;
  @SuppressWarnings("FieldCanBeLocal")
  private boolean alarmEnabled = true;
  @SuppressWarnings("FieldCanBeLocal")
  private boolean shareEnabled = true;
  @SuppressWarnings("FieldCanBeLocal")
  private boolean shareMenuVisible = true;
  private boolean autoPlayPending;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Toggled on every blink tick; it starts false, so the first tick after blinkTimer.start hides
   * the current time label.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the main thread when the activity is constructed, so work posted from task
   * callbacks runs on the UI thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Binds the playback service and reconciles its playlist with the one shown here.
   */
  private ServiceConnection audioServiceConnection =
    new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service) {
        LocalBinder binder = (LocalBinder) service;
        audioService = (AudioService) binder.serviceRef.get();
        serviceBound = true;
        // Refreshes the seek bar, time labels and play/pause buttons now that the service's
        // position and state can be read.
        updateSeekBar();
        if (audioService.getPlaybackState() ==
          AudioService.PlaybackState.Paused) {
          // A paused service resumes the blinking time label, as the Paused broadcast would.
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
        if (playlist != null && audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // A service with no tracks adopts this screen's playlist from its start, with resume
          // playback off.
          if (servicePlaylist == null ||
            servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
          } else {
            // When both playlists match, the screen switches to the service's instance. The
            // adapter then shows the same current index and playback state the service uses.
            if (playlist.matches(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setResumePlayback(false);
              PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }
          // autoPlayPending is true only on a fresh launch. As in refreshTrackList, the first
          // track auto-plays once if the service is stopped, or paused on a different playlist,
          // and then the flag is cleared.
          if (autoPlayPending) {
            if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
              // Track 0 rather than the saved current index is started here.
              playTrack(0);
            }
            autoPlayPending = false;
          }
        }
        // Indicators read the persisted modes, not the service, so they reflect the last user
        // choice.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        serviceBound = false;
      }
    };
  /**
   * Connection to the cache service. It reads the service from the binder and asks it for the
   * cache kept in "Audio209376_cache.dat".
   */
  private ServiceConnection cacheServiceConnection =
    new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service) {
        LocalBinder binder = (LocalBinder) service;
        audioCacheService =
          (AudioCacheService) binder.serviceRef.get();
        cacheServiceBound = true;
        audioCacheService.requestCache("Audio209376_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        cacheServiceBound = false;
        // A pending cache load is dropped when the service goes away.
        pendingLoad = null;
      }
    };
  /**
   * Each tick flips the current time label between visible and invisible. It uses the flag before
   * toggling it, so ticks alternate hide, show, hide from a fresh start. Stop paths set the label
   * visible again because stopping can leave it hidden.
   */
  private BlinkTimer blinkTimer =
    new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          if (blinkVisible) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          blinkVisible = !blinkVisible;
        }
      }
    });
  /**
   * Repeats every 1000 ms only while the service reports playing, so pausing or stopping ends the
   * loop. It also ends when seekBar is cleared in onStop or audioService in onDestroy.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            // A position of -1 means no position is known. The label shows 0:00 in that case
            // rather than a formatted negative time.
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(
      R.string.Audio209376_activity_title);
    // The controls stub is inflated into the music_controls layout. The inflated view gets no id,
    // so later lookups go by the ids of its children.
    ViewStub stub =
      findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Buttons are cached in fields; updatePlayPauseButtons looks them up again if they are still
    // null.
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
    ImageButton prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle =
      findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat =
      findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    // Row size does not depend on adapter content, so the RecyclerView can skip relayout when
    // items change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1) {
      appNameResId = ThemeColorHelper.getAppNameResId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      // On recreation every saved value is restored before the playlist is loaded.
      // restoringTrackInfo then picks the load age, and statusText refills the title.
      showingTrackInfo =
        savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastErrorHtml =
        savedInstanceState.getString(LAST_BAD7_HTML);
      pendingTrackItem = savedInstanceState.getParcelable(
        GETTING_TRACK_INFO);
      restoringTrackInfo =
        pendingTrackItem != null || showingTrackInfo;
      trackInfoTitle =
        savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum =
        savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist =
        savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear =
        savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast =
        savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription =
        savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY =
        savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        // The title view is looked up lazily here, before the controls may be set up;
        // setTrackTitle also stores the text in statusText.
        setTrackTitle(statusText);
      }
      progressStartPending =
        savedInstanceState.getBoolean(START_PROGRESS);
      refreshActionPending =
        savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable =
        savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    } else {
      restoringTrackInfo = false;
    }
    // Only a fresh launch, not a recreation, may auto-play the first track.
    autoPlayPending = savedInstanceState == null;
    // While the manager service is already loading or expanding, no new request is started here;
    // its broadcast will deliver the playlist.
    if (!Audio209376_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
        Playlist.isExpandable(this,
          R.array.Audio209376_track_types,
          R.array.Audio209376_track_files);
      // A fixed playlist is built directly from the resource arrays with the saved shuffle and
      // repeat modes, then shown at once.
      if (!playlistExpandable) {
        Playlist.PlaylistExpander builder =
          new Playlist.PlaylistExpander(this);
        builder.playlistId =
          "Audio209376/playlist_686053_611519_209376";
        Playlist.PlaylistExpander resourceBuilder =
          builder.fromResources(this,
            R.array.Audio209376_track_files,
            R.array.Audio209376_track_titles,
            R.array.Audio209376_track_descriptions,
            R.array.Audio209376_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.activityClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshTrackList();
      } else {
        // An expandable playlist is first read from the saved JSON, and the refresh action is kept
        // in the menu for it.
        refreshActionPending = true;
        // reload at once while track info is being restored, else allow a day-old copy
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
          DateUtils.DAY_IN_MILLIS : 0L);
      }
    } else {
      // With the manager busy, a fresh start still works out whether the playlist is expandable. A
      // recreation keeps the values read from the Bundle.
      if (savedInstanceState == null) {
        playlistExpandable =
          Playlist.isExpandable(this,
            R.array.Audio209376_track_types,
            R.array.Audio209376_track_files);
        refreshActionPending = playlistExpandable;
      }
      if (Audio209376_PlaylistManager.isExpanding(this)) {
        // Shows the refresh spinner, or marks it pending until the options menu exists.
        showRefreshItem();
      }
    }
    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout topAdsLayout =
      findViewById(R.id.contentAdLayout);
    AdsHelper.showContentAds(this,
      topAdsLayout);
    // The current rotation is recorded in lastRotation.
    Display display =
      ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 makes applyToolbarTheme take its tint from the theme's toolbar_theme attribute instead of
    // a swatch color.
    applyToolbarTheme(-1);
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A fetch in flight is cancelled so its callbacks find no pending item.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    // A blinking time label stops with the activity.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }
  /**
   * Id 2 is the track info dialog and id 3 the waiting spinner shown while track info loads. Any
   * other id goes to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = inflater.inflate(
          R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
              // Both dismissing and cancelling clear showingTrackInfo, so the dialog is not
              // treated as open after recreation.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      case 3:
        ProgressDialog waitingDialog =
          new ProgressDialog(this);
        dialog = waitingDialog;
        waitingDialog.setMessage(
          getString(R.string.getting_track_info));
        waitingDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the fetch and removes dialog 3 so it is rebuilt next
        // time. This happens only while a task is running.
        waitingDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(3);
              }
            }
          });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(
      R.menu.audio_list_options_menu, menu);
    // The share item is forced onto the action bar with its icon when shown, and removed from the
    // menu otherwise.
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists. A spinner requested earlier, while
    // the item did not exist yet, is applied now.
    if (refreshActionPending) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // The two flags stop a second bindService while one is connected or still pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent =
        new Intent("com.welvilor.orgdangdut2018.audio.action.START", null,
          this, AudioService.class);
      // The player type extra is sent as the literal 0.
      intent.putExtra("com.welvilor.orgdangdut2018.extra.PLAYER_TYPE",
        0);
      bindService(intent,
        audioServiceConnection,
        Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered once per start; onStop unregisters it and sets the
    // field back to null so the next onStart registers again.
    if (audioServiceReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.welvilor.orgdangdut2018.broadcast.STATE_CHANGED");
      filter.addAction(
        "com.welvilor.orgdangdut2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.welvilor.orgdangdut2018.broadcast.POSITION_CHANGED");
      filter.addAction("com.welvilor.orgdangdut2018.broadcast.TRACK_CHANGED");
      filter.addAction("com.welvilor.orgdangdut2018.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter =
        new IntentFilter(
          "com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_SET");
      filter.addAction(
        "com.welvilor.orgdangdut2018.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter =
        new IntentFilter(
          "com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
        "com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
        "com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
        "com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
        "com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // The seek bar is found again here because onStop drops the reference.
    updateSeekBar();
  }
  @Override
  protected void onResume() {
    super.onResume();
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back to an expandable playlist, the manager's status decides the next step. EXPANDED
    // starts a new expansion, and SAVED loads the saved copy unless it is more than a day old.
    if (playlistExpandable) {
      AdsHelper.refresh();
      PlaylistStatus status =
        Audio209376_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  @Override
  protected void onPause() {
    super.onPause();
    // The list's scroll position and the playlist's playback state are stored on every pause so
    // refreshTrackList can scroll back later.
    savePlaybackPosition();
    retainingConfig = false;
  }
  @Override
  protected void onUserLeaveHint() {
  }
  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is written to disk on stop, unless the manager is already saving or expanding
    // it.
    if (playlistExpandable &&
      !Audio209376_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // A running cache check is cancelled and discarded.
    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }
    // Unbinding also clears bindRequested so the next onStart binds again. A bind that has not
    // connected yet, or whose service disconnected, is unbound too.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // These views are looked up again after the next start, by updateSeekBar and by setTrackTitle.
    trackTitleView = null;
    seekBar = null;
    // Clears the refresh spinner and any pending request for it.
    hideRefreshItem();
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key is omitted when no fetch is pending, so getParcelable returns null on restore.
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO,
        pendingTrackItem);
    }
    outState.putString(LAST_BAD7_HTML, lastErrorHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read only while the info dialog is shown. Otherwise the last stored
    // trackInfoScrollY is written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView =
        trackInfoView.findViewById(
          R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y,
          trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST,
      trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION,
      trackInfoDescription);
    outState.putBoolean(START_PROGRESS,
      progressStartPending);
    outState.putBoolean(NEED_REFRESH_ACTION,
      refreshActionPending);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE,
      playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Records that the activity is being kept across a configuration change; onPause clears the
    // flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Fills dialog 2 from the trackInfo fields. Each optional section's heading, divider and text
    // are shown together when its field is non-empty and hidden together otherwise.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView;
        TextView artistView;
        TextView albumView;
        TextView yearView;
        TextView shoutcastView;
        TextView descriptionView;
        titleView = trackInfoView.findViewById(
          R.id.title_text);
        if (titleView != null) {
          // An empty or null title is replaced by the track_has_no_title text instead of hiding
          // the title.
          if (trackInfoTitle != null &&
            trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(
              getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(
          R.id.artist_heading);
        View artistLine =
          trackInfoView.findViewById(R.id.artist_line);
        artistView = trackInfoView.findViewById(
          R.id.artist_text);
        if (trackInfoArtist != null &&
          trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(
          R.id.album_heading);
        View albumLine = trackInfoView.findViewById(
          R.id.album_line);
        albumView = trackInfoView.findViewById(
          R.id.album_text);
        if (trackInfoAlbum != null &&
          trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(
          R.id.year_heading);
        View yearLine = trackInfoView.findViewById(
          R.id.year_line);
        yearView = trackInfoView.findViewById(
          R.id.year_text);
        if (trackInfoYear != null &&
          trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView
          .findViewById(R.id.shoutcast_heading);
        View shoutcastLine =
          trackInfoView.findViewById(R.id.shoutcast_line);
        shoutcastView = trackInfoView.findViewById(
          R.id.shoutcast_text);
        if (trackInfoShoutcast != null &&
          trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(
          R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(
          R.id.description_line);
        descriptionView = trackInfoView.findViewById(
          R.id.description_text);
        if (trackInfoDescription != null &&
          trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog lays out its text. Scrolling before
            // layout would be clamped to the old height.
            final ScrollView scrollView =
              trackInfoView.findViewById(
                R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0,
                    trackInfoScrollY);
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
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 picks a task by source. A live stream uses a remote lookup, an asset is read
      // through a file descriptor, and anything else goes by uri.
      AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.source.isLiveStream()) {
          // A stream whose previous lookup failed with code -1 or -3 is not queried again; its
          // dialog is built from an empty result instead.
          if (isNewErrorHtml(item.uri)) {
            // Each error path clears the task and pending item at once. It then posts to the
            // handler to remove dialog 3 and show a toast, since the callbacks may not run on the
            // UI thread.
            RemoteTrackInfoTask.TrackLoadListener loadListener =
              new RemoteTrackInfoTask.TrackLoadListener() {
                @Override
                public void onTrackInfoLoaded(
                  LoadResult trackInfo) {
                  showTrackInfo(item, trackInfo);
                }

                @Override
                public void onLoadError(int statusCode) {
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                        showToast(String.format(
                          getString(R.string.metadata_http_error_http_error),
                          statusCode));
                      }
                    });
                  }
                }

                @Override
                public void onLoadError(String errorDescription) {
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                        if (errorDescription != null &&
                          errorDescription.length() > 0) {
                          showToast(String.format(
                            getString(
                              R.string.metadata_http_error_shoutcast_error),
                            errorDescription));
                        } else {
                          showToast(getString(
                            R.string.metadata_http_error_unknown_shoutcast_error));
                        }
                      }
                    });
                  }
                }

                @Override
                public void onLoadInterrupted() {
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                        showToast(getString(
                          R.string.metadata_http_error_was_interrupted));
                      }
                    });
                  }
                }

                @Override
                public void onLoadError(Exception e) {
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                        String localizedMessage =
                          e.getLocalizedMessage();
                        if (localizedMessage != null &&
                          localizedMessage.length() > 0) {
                          showToast(String.format(
                            getString(
                              R.string.metadata_http_error_exception_error),
                            localizedMessage));
                        } else {
                          showToast(getString(
                            R.string.metadata_http_error_unknown_exception_error));
                        }
                      }
                    });
                  }
                }

                @Override
                public void onLoadError(String url, int errorCode) {
                  // Only codes -1 and -3 are remembered, which blocks repeat lookups of that uri
                  // through isNewErrorHtml. This callback neither clears the task nor removes the
                  // dialog.
                  if (errorCode == -1 || errorCode == -3) {
                    lastErrorHtml = url;
                  }
                }
              };
            final RemoteTrackInfoTask remoteTrackInfoTask =
              new RemoteTrackInfoTask(loadListener);
            // Stored before execute so cancelling the spinner can reach the task.
            this.trackInfoTask = remoteTrackInfoTask;
            remoteTrackInfoTask.execute(item.uri);
          } else {
            showTrackInfo(item, LoadResult.empty());
          }
        } else {
          TrackInfoListener trackInfoCallback =
            new TrackInfoListener() {
              @Override
              public void onTrackInfoLoaded(
                LoadResult trackInfo) {
                showTrackInfo(item, LoadResult.empty());
              }
            };
          if (item.isAsset()) {
            final AssetTrackInfoTask assetTrackInfoTask =
              new AssetTrackInfoTask(trackInfoCallback);
            trackInfoTask = assetTrackInfoTask;
            try {
              String uri = item.uri;
              String folder = playlist.folder;
              // The asset path joins the playlist folder and the item uri with a slash. For
              // example, folder "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty
              // folder gives "a.mp3".
              String assetPath =
                folder == null || "".equals(folder) ?
                  uri : folder + "/" + uri;
              assetTrackInfoTask.execute(
                getAssets().openFd(assetPath));
            } catch (IOException e) {
              // openFd failed, so no task starts. The same cleanup as the remote error paths
              // removes the spinner and names the track in a toast.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    showToast(getString(
                      R.string.unable_to_open_track,
                      item.title));
                  }
                });
              }
            }
          } else {
            final LocalTrackInfoTask localTrackInfoTask =
              new LocalTrackInfoTask(trackInfoCallback);
            this.trackInfoTask = localTrackInfoTask;
            localTrackInfoTask.execute(item.uri);
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
            showToast(getString(
              R.string.error_getting_track_info));
          }
        });
      }
    }
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = false;
    int id = item.getItemId();
    switch (id) {
      case R.id.refresh:
        // The scroll position is saved before the list is replaced by the expanded playlist.
        savePlaybackPosition();
        expandPlaylist();
        getAudioEventName();
        getActivityTitleForAnalytics();
        processed = true;
        break;
      case R.id.stop:
        processed = true;
        if (audioService != null) {
          // Stop is sent as an intent to the service class, not as a direct call.
          startService(
            new Intent(audioService.getStopAction(), null,
              this,
              audioService.getClass()));
        }
        break;
      case R.id.share:
        // Falls back from the service's track, to the local current item, to a generic message
        // built from the app name.
        String message = "";
        // The service's title is used only if it is non-empty and not the no_track placeholder.
        // The item's uri is appended when the item allows it.
        if (audioService != null &&
          audioService.hasTrack()) {
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0 &&
            !trackTitle.equals(getString(R.string.no_track))) {
            message =
              getString(R.string.listening_to, trackTitle);
          }
          AudioItem curItem =
            audioService.getCurrentItem();
          if (curItem != null && curItem.showsUri()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += curItem.uri;
          }
        } else if (playlist != null &&
          playlist.getCurrentIndex() != -1) {
          AudioItem curItem = playlist.getCurrentItem();
          message = buildNowPlayingText(curItem);
        }
        if (message.length() == 0) {
          message =
            getString(R.string.listening_to,
              ThemeColorHelper.getAppName(this,
                appNameResId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        processed = true;
        break;
      case R.id.goto_current_track:
        // An index of -1 means no current track, which is reported with a toast instead of
        // scrolling.
        if (playlist != null &&
          playlist.getCurrentIndex() != -1) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this,
            R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        }
        processed = true;
        break;
      case R.id.shuffle_mode_on:
        // The shuffle cases leave processed false, so the superclass also receives these items.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
          null);
        break;
      case R.id.repeat_mode_off:
        // The repeat items count as handled only when a playlist exists; otherwise they also go to
        // the superclass.
        if (playlist != null) {
          processed = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          processed = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          processed = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
    }
    if (!processed) {
      processed = super.onOptionsItemSelected(item);
    }
    return processed;
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources()
      .getStringArray(R.array.activity_000_classes);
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
  protected void onToolbarSwatchReady(int swatchColor,
                                      int appcompatColor) {
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      LinearLayout layout =
        findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyToolbarTheme(appcompatColor);
  }
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio209376_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands this playlist to the service and starts its current index, or 0 if there is
          // no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(
            audioService.getPlayAction(), null,
            this, audioService.getClass());
          intent.putExtra("com.welvilor.orgdangdut2018.extra.TRACK_INDEX",
            playlist != null ?
              playlist.getCurrentIndex() : 0);
          intent.putExtra("com.welvilor.orgdangdut2018.extra.PLAYER_TYPE",
            0);
          startService(intent);
          getAudioEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(
            new Intent(audioService.getPauseAction(), null,
              this,
              audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(
            new Intent(audioService.getStopAction(), null,
              this,
              audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service is playing this playlist, it moves to the previous track. Otherwise
        // only the local cursor moves and the list is redrawn.
        if (isPlaylistPlaying()) {
          startService(
            new Intent(audioService.getPreviousAction(),
              null, this,
              audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        // Same split as prev: the service advances while it plays this playlist, otherwise the
        // local playlist advances with a MANUAL reason.
        if (isPlaylistPlaying()) {
          startService(
            new Intent(audioService.getNextAction(), null,
              this,
              audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(
              Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode playlistMode =
          loadShuffleMode();
        // The indicator toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
        // playlist's own field.
        if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, two taps from OFF
        // reach ALL_TRACKS.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }
  @Override
  protected void onActivityResult(int requestCode,
                                  int resultCode,
                                  Intent data) {
    // Back from the write-settings screen: if writing is now allowed and a request is pending, it
    // moves on to the storage permission step. Otherwise the pending request is dropped.
    if (requestCode == REQUEST_SYSTEM_SETTINGS_SET_RINGTONE) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 &&
          pendingRequestPosition != -1) {
          requestStoragePermissionForSet(pendingRequestCode,
            pendingRequestPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_RINGTONE:
        // Each grant sets the sound type matching its request code for the pending position.
        // Denials do nothing, and the pending pair is cleared after every outcome.
        if (grantResults.length > 0
          && grantResults[0] ==
          PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestPosition,
            RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_CODE_NOTIFICATION_SOUND:
        if (grantResults.length > 0
          && grantResults[0] ==
          PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestPosition,
            RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_CODE_ALARM_SOUND:
        if (grantResults.length > 0
          && grantResults[0] ==
          PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestPosition,
            RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode,
          permissions,
          grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestPosition = -1;
  }
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean processed = false;
    // Track menu entries carry the playlist position as their item id and the action as their
    // group id; see onCreateTrackContextMenu. -1 means no position, which goes to the superclass.
    int position = item.getItemId();
    if (position != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        // Download-and-play and play both start the track directly through playTrack.
        case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
          playTrack(position);
          getAudioEventName();
          getActivityTitleForAnalytics();
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_PLAY:
          playTrack(position);
          getAudioEventName();
          getActivityTitleForAnalytics();
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_PAUSE:
          // Pause and stop act only when this playlist matches the service's and the chosen row is
          // its current track. A request for any other row is ignored.
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist =
              audioService.getPlaylist();
            boolean samePlaylist =
              playlist.matches(servicePlaylist);
            boolean sameTrack = samePlaylist &&
              playlist.isCurrentIndex(position);
            if (sameTrack) {
              audioService.startIndex = 0;
              audioService.setResumePlayback(false);
              Intent intent = new Intent(
                audioService.getPauseAction(), null,
                this,
                audioService.getClass());
              startService(intent);
            }
          }
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_STOP:
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist =
              audioService.getPlaylist();
            boolean samePlaylist =
              playlist.matches(servicePlaylist);
            boolean sameTrack = samePlaylist &&
              playlist.isCurrentIndex(position);
            if (sameTrack) {
              audioService.startIndex = 0;
              audioService.setResumePlayback(false);
              Intent intent = new Intent(
                audioService.getStopAction(), null,
                this,
                audioService.getClass());
              startService(intent);
            }
          }
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_SET_BEGINNING: {
          // Rewinding the playing track seeks the service to 0 and clears its cached progress. For
          // any other track only the cached progress is cleared, which needs the cache service.
          // The list redraws only if something changed.
          boolean refresh = false;
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist =
              audioService.getPlaylist();
            boolean samePlaylist =
              playlist.matches(servicePlaylist);
            boolean sameTrack = samePlaylist &&
              playlist.isCurrentIndex(position);
            if (sameTrack) {
              audioService.startIndex = 0;
              audioService.setResumePlayback(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(
                  playlist.getUri(position), 0);
              }
              refresh = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setProgress(
                  playlist.getUri(position), 0);
                refresh = true;
              }
            }
          }
          if (refresh) {
            RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          processed = true;
          break;
        }
        case CONTEXT_MENU_GROUP_CACHE:
          // Caching applies only to cacheable items that are not live streams. It uses the
          // connected cache service if there is one and otherwise starts it with an intent.
          if (playlist != null) {
            AudioItem audioItem =
              playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() &&
              !audioItem.source.isLiveStream()) {
              if (audioCacheService != null) {
                // Differs from the DOWNLOAD case only in passing true as the last argument here
                // and true for AUTOPLAY in the intent below.
                audioCacheService.download(audioItem.uri,
                  false, true);
              } else {
                Intent intent = new Intent(
                  "com.welvilor.orgdangdut2018.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra(
                  "com.welvilor.orgdangdut2018.extra.FROM_URI",
                  audioItem.uri);
                intent.putExtra(
                  "com.welvilor.orgdangdut2018.extra.AUTOPLAY",
                  true);
                startService(intent);
              }
              getAudioEventName();
              getActivityTitleForAnalytics();
            }
          }
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem =
              playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() &&
              !audioItem.source.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri,
                  false, false);
              } else {
                Intent intent = new Intent(
                  "com.welvilor.orgdangdut2018.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra(
                  "com.welvilor.orgdangdut2018.extra.FROM_URI",
                  audioItem.uri);
                intent.putExtra(
                  "com.welvilor.orgdangdut2018.extra.AUTOPLAY",
                  false);
                startService(intent);
              }
            }
          }
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
          // Cancelling needs a connected cache service; without one the click does nothing.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem =
              playlist.getItem(position);
            if (audioItem != null) {
              audioCacheService
                .cancelDownload(audioItem.uri);
            }
          }
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_DELETE:
          if (playlist != null) {
            AudioItem audioItem =
              playlist.getItem(position);
            if (audioItem != null) {
              // Deletion goes through the connected service if present, else through a DELETE
              // intent carrying the uri.
              if (audioCacheService != null) {
                audioCacheService.deleteCacheFile(audioItem.uri);
              } else {
                Intent intent = new Intent(
                  "com.welvilor.orgdangdut2018.AudioCache.action.DELETE", null,
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra(
                  "com.welvilor.orgdangdut2018.extra.FROM_URI",
                  audioItem.uri);
                startService(intent);
              }
            }
          }
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
          if (playlist != null) {
            AudioItem infoItem = playlist.getItem(position);
            if (infoItem != null) {
              infoItem.source.isLiveStream();
              // The item is held for onPrepareDialog(3), which starts the fetch once the spinner
              // is shown.
              pendingTrackItem = infoItem;
              showDialog(3);
            }
          }
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_ID_RINGTONE:
          if (ringtoneEnabled) {
            // A sound is set in two steps: the system write-settings grant first, then the storage
            // permission.
            if (canWriteSettings()) {
              requestStoragePermissionForSet(
                REQUEST_CODE_RINGTONE, position);
            } else {
              showWriteSettingsDialog(REQUEST_CODE_RINGTONE,
                position);
            }
          }
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionForSet(
                REQUEST_CODE_NOTIFICATION_SOUND,
                position);
            } else {
              showWriteSettingsDialog(REQUEST_CODE_NOTIFICATION_SOUND,
                position);
            }
          }
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionForSet(
                REQUEST_CODE_ALARM_SOUND,
                position);
            } else {
              showWriteSettingsDialog(
                REQUEST_CODE_ALARM_SOUND, position);
            }
          }
          processed = true;
          break;
        case CONTEXT_MENU_GROUP_ID_SHARE:
          if (shareEnabled) {
            // shareIntent stays null on any failure, so nothing is started after an error toast.
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem selectedItem =
                playlist.getItem(position);
              if (selectedItem != null) {
                String message =
                  buildNowPlayingText(selectedItem);
                if (message.length() == 0) {
                  message =
                    getString(R.string.listening_to,
                      ThemeColorHelper.getAppName(
                        Audio209376.this, appNameResId));
                }
                shareIntent =
                  new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                  Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          processed = true;
          break;
        default:
          processed = super.onContextItemSelected(item);
          break;
      }
    } else {
      processed = super.onContextItemSelected(item);
    }
    return processed;
  }
  @Override
  public void onTrackSelected(int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrack(position);
      getAudioEventName();
      getActivityTitleForAnalytics();
    }
  }
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu,
                                int position) {
    // Nothing is added for an invalid position, so the menu stays empty. Each entry carries the
    // row position as its item id.
    if (playlist != null &&
      playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        // With a readable item the header shows its title and the track info entry is offered;
        // otherwise a generic header is used.
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO,
          position, 0,
          R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only when hasTelephony returns true; setAsRingtone applies
      // the same rule.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0,
          R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0,
          R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, position, 0,
          R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0,
          R.string.audio_context_menu_share);
      }
    }
  }
  /**
   * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
   * other type.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException(
          "Invalid type: " + ringtoneType);
    }
  }
  private static String getAudioEventName() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  /**
   * Builds "title (artist, album, year)" with the empty parts left out. For example, title "Song",
   * artist "A" and year "1999" give "Song (A, 1999)", and the uri is appended when showsUri is
   * true. With no title only the uri is used, with no details and nothing appended. The result is
   * wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String text;
    if (audioItem != null) {
      text = audioItem.title;
      if (text == null || text.length() <= 0) {
        String uri = audioItem.uri;
        text = uri != null && uri.length() > 0 ?
          uri : "";
      } else {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist =
          artist != null && artist.length() > 0;
        boolean hasAlbum =
          album != null && album.length() > 0;
        boolean hasYear =
          year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String detailedText = text + " (";
          if (hasArtist) {
            detailedText += artist;
            if (hasAlbum) {
              detailedText += ", " + album;
            }
            if (hasYear) {
              detailedText += ", " + year;
            }
          } else if (hasAlbum) {
            detailedText += album;
            if (hasYear) {
              detailedText += ", " + year;
            }
          } else if (hasYear) {
            detailedText += year;
          }
          text = detailedText + ")";
        }
        if (audioItem.showsUri()) {
          if (text.length() > 0) {
            text += " ";
          }
          text = text + audioItem.uri;
        }
      }
    } else {
      text = "";
    }
    // An empty text stays empty, so callers can fall back to the app name.
    return text.length() == 0 ? "" : getString(R.string.listening_to, text);
  }
  private void requestStoragePermissionForSet(int code, int position) {
    // The request is stored first so the permission callback or the rationale dialog can finish it
    // later.
    pendingRequestCode = code;
    pendingRequestPosition = position;
    if (ContextCompat
      .checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
      PackageManager.PERMISSION_GRANTED) {
      // If a rationale should be shown, the confirm dialog asks first, and OK then requests with
      // pendingRequestCode. Otherwise the request is made directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener allowListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(
                    Audio209376.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingRequestPosition = -1;
                  break;
              }
            }
          };
        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingRequestPosition = -1;
            }
          };
        showConfirmDialog(getString(
          R.string.file_save_permission_request),
          allowListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          code);
      }
    } else {
      // Permission is already held, so the sound is set at once and the pending pair cleared.
      switch (code) {
        case REQUEST_CODE_RINGTONE:
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_CODE_NOTIFICATION_SOUND:
          setAsRingtone(position,
            RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_CODE_ALARM_SOUND:
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRequestPosition = -1;
    }
  }
  private void setAsRingtone(int position,
                             int audioType) {
    // Setting a sound needs mounted external storage. Live streams are refused, and a ringtone is
    // refused when hasTelephony returns false.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        // An invalid position yields null, which leads to the could-not-get-item toast.
        AudioItem audioItem =
          playlist.isValidIndex(position) ?
            playlist.getItem(position) : null;
        if (audioItem != null) {
          if (audioItem.source.isLiveStream()) {
            String type = getRingtoneTypeName(audioType);
            Toast.makeText(this,
              getString(
                R.string.unable_to_set_live_stream, type),
              Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() &&
            audioType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          } else {
            // SetRingtoneService receives the item, the playlist folder and the ringtone type; its
            // result comes back as a broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this,
              SetRingtoneService.class);
            intent.putExtra(
              "com.welvilor.orgdangdut2018.SetRingtoneService.AUDIO_ITEM",
              audioItem);
            intent.putExtra(
              "com.welvilor.orgdangdut2018.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
            intent.putExtra(
              "com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_TYPE",
              audioType);
            startService(intent);
          }
        } else {
          Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    } else {
      String type = getRingtoneTypeName(audioType);
      Toast.makeText(this,
        getString(
          R.string.unable_to_set_no_external_storage, type),
        Toast.LENGTH_LONG).show();
    }
  }
  private boolean canWriteSettings() {
    // Below Android 6.0 no grant is needed, so this returns true.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
      || Settings.System.canWrite(this);
  }
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
      (TelephonyManager)
        getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
    return telephonyManager == null ||
      telephonyManager.getPhoneType() !=
        TelephonyManager.PHONE_TYPE_NONE;
  }
  private void showWriteSettingsDialog(final int requestCode,
                                       final int position) {
    // The request is kept so onActivityResult can continue it after the settings screen.
    pendingRequestCode = requestCode;
    pendingRequestPosition = position;
    DialogInterface.OnClickListener listener =
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,
                            int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Opens this app's page of the write-settings screen and waits for its result under
              // code 50.
              Intent goToSettings = new Intent(
                Settings
                  .ACTION_MANAGE_WRITE_SETTINGS);
              goToSettings.setData(Uri.parse("package:com.welvilor.orgdangdut2018"));
              startActivityForResult(goToSettings,
                REQUEST_SYSTEM_SETTINGS_SET_RINGTONE);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingRequestPosition = -1;
              break;
          }
        }
      };
    DialogInterface.OnCancelListener cancelListener =
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingRequestPosition = -1;
        }
      };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      listener, cancelListener);
  }
  private void showConfirmDialog(
    String message,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one click listener, which tells them apart by the which argument.
    AlertDialog alertDialog =
      new AlertDialog.Builder(Audio209376.this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create();
    alertDialog.show();
  }
  private void applyToolbarTheme(int appCompatColor) {
    // -1 means no swatch color, so the primary tint comes from the theme's text color. Any other
    // value is the tint itself.
    if (appCompatColor == -1) {
      int id = ThemeUtils.resolveResourceAttr(this,
        R.attr.toolbar_theme);
      if (id != 0) {
        Context themedContext =
          ThemeUtils.themedContext(this, id);
        primaryTint = ThemeUtils.getPrimaryTextColor(themedContext);
      }
    } else {
      primaryTint = appCompatColor;
    }
    // The secondary tint defaults to the primary and is then derived from the toolbar theme when
    // that attribute resolves.
    secondaryTint = primaryTint;
    int id = ThemeUtils.resolveResourceAttr(this,
      R.attr.toolbar_theme);
    if (id != 0) {
      Context themedContext =
        ThemeUtils.themedContext(this, id);
      secondaryTint =
        ThemeUtils.getSecondaryTextColor(themedContext, primaryTint);
    }
    ImageView play =
      findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryTint,
        PorterDuff.Mode.SRC_IN);
    }
    ImageView pause =
      findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryTint,
        PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle =
      findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryTint);
    }
    TextView currentTime =
      findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryTint);
    }
    ImageView prev =
      findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryTint,
        PorterDuff.Mode.SRC_IN);
    }
    ImageView next =
      findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryTint,
        PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator =
      findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(secondaryTint,
        PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator =
      findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(secondaryTint,
        PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime =
      findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryTint);
    }
  }
  private void updatePlayPauseButtons(boolean playing) {
    // Pause is shown only while playing and while this playlist is the service's. A different
    // playlist playing still shows play.
    boolean playlistPlaying =
      playing && isPlaylistPlaying();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playlistPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playlistPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  private void savePlaylist() {
    Intent intent = new Intent(
      "com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.action.SAVE", null,
      this,
      Audio209376_PlaylistManager.class);
    intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME",
      "Audio209376_playlist.json");
    // The playlist goes to the manager through its static handoff before the SAVE intent starts.
    Audio209376_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(
      "com.welvilor.orgdangdut2018.AudioActivity",
      MODE_PRIVATE);
    if (prefs != null) {
      // With no stored value the default is SEQUENTIAL; the name is turned back into the enum with
      // valueOf.
      String name = prefs.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(name);
    }
    // These fallbacks apply only when no mode was read from preferences.
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode =
          Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                              String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Switching to SHUFFLE reorders the local playlist at once; switching to SEQUENTIAL only
      // changes the mode field.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist =
      audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's playlist is reshuffled only when sameTracks does not report it as having the
      // local playlist's tracks, which were just shuffled above.
      boolean needShuffle =
        shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null ||
            !servicePlaylist.sameTracks(playlist));
      if (needShuffle) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getSharedPreferences(
      "com.welvilor.orgdangdut2018.AudioActivity",
      MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE",
          shuffleMode.name());
        // commit writes synchronously, so loadShuffleMode called right after sees the new value.
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      // SEQUENTIAL and any other mode set the shuffle icon with the secondary tint. SHUFFLE keeps
      // the current image and tints it with the primary color.
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(
      "com.welvilor.orgdangdut2018.AudioActivity",
      MODE_PRIVATE);
    if (prefs != null) {
      // Stored by setRepeatMode; with no stored value the default is OFF.
      String name = prefs.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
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
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      // OFF and ALL_TRACKS share the repeat icon and differ only in tint; ONE_TRACK uses the
      // repeat-one icon.
      switch (repeatMode) {
        case OFF:
          button.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          button.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          button.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  private void setRepeatMode(Playlist.RepeatMode repeatMode,
                             String toastMessage) {
    // The service, the local playlist, the indicator and the preferences are all updated, so later
    // reads agree.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences(
      "com.welvilor.orgdangdut2018.AudioActivity",
      MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE",
          repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  private void setCurrentTimeText(String currentTime) {
    // The view is looked up lazily and cached.
    if (currentTimeView == null) {
      currentTimeView =
        findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }
  private void setTotalTimeText(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }
  private void setTrackTitle(String trackTitle) {
    // statusText is set even when the view is missing, so onSaveInstanceState can still save it.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView =
        findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is created and reused, so a new message replaces the text of the last one.
      if (toast == null) {
        toast = Toast.makeText(this, "",
          Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  private void expandPlaylist() {
    Intent intent = new Intent(
      "com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.action.EXPAND", null,
      getApplicationContext(),
      Audio209376_PlaylistManager.class);
    // A bare playlist with the ids and modes is handed over statically. The intent carries the
    // resource array ids the manager expands from, with saving after expansion requested.
    Playlist.PlaylistExpander builder =
      new Playlist.PlaylistExpander(this);
    builder.playlistId =
      "Audio209376/playlist_686053_611519_209376";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.activityClassName = getClass().getName();
    Audio209376_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra(
      "com.welvilor.orgdangdut2018.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio209376_track_files);
    intent.putExtra(
      "com.welvilor.orgdangdut2018.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio209376_track_titles);
    intent.putExtra(
      "com.welvilor.orgdangdut2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio209376_track_descriptions);
    intent.putExtra(
      "com.welvilor.orgdangdut2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio209376_track_types);
    intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME",
      "Audio209376_playlist.json");
    intent.putExtra(
      "com.welvilor.orgdangdut2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
    showRefreshItem();
  }
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent(
      "com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.action.LOAD", null,
      this,
      Audio209376_PlaylistManager.class);
    intent.putExtra("com.welvilor.orgdangdut2018.PlaylistManager.extra.FILENAME",
      "Audio209376_playlist.json");
    // The manager receives the allowed age of the saved file in milliseconds.
    intent.putExtra(
      "com.welvilor.orgdangdut2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  private void showRefreshItem() {
    // Without the menu item yet, the request is remembered in progressStartPending for
    // onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(
        refreshMenuItem, R.layout.refresh_progress);
      progressStartPending = false;
    } else {
      progressStartPending = true;
    }
  }
  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(
        refreshMenuItem, null);
    }
    progressStartPending = false;
  }
  private void updateSeekBar() {
    // Looked up each time, since onStop clears the field.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only while this playlist is the service's. Its maximum is the track
      // duration, so progress and duration use the same units.
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is filled from the service only when no view is cached, which is the case
          // after onStop or playTrack.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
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
          // Starts the once-a-second progress loop while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser) {
              // Only user drags seek, and only while this playlist is playing. Otherwise the drag
              // just moves the label.
              if (fromUser && audioService != null) {
                if (isPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }
  private boolean isPlaylistPlaying() {
    // True only when the service's playlist matches the one shown here.
    return audioService != null && playlist != null &&
      playlist.matches(audioService.getPlaylist());
  }
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int position = layoutManager
        .findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, such as with an empty list, is stored as 0.
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX, position);
          if (playlist != null) {
            // The playlist's playback state is saved by enum name, together with its current
            // index.
            editor.putString(PLAYER_STATE,
              playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK,
              playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  private boolean isNewErrorHtml(String uri) {
    // Returns false for a null uri or the uri that last failed, which sends the caller down the
    // no-lookup path.
    return uri != null
      && !uri.equals(lastErrorHtml);
  }
  private boolean cacheFileExists(String uri) {
    // Needs a connected cache service and a non-empty uri before it checks the file on disk.
    return audioCacheService != null && uri != null && uri.length() > 0
      && new File(audioCacheService.getFilePath(uri)).exists();
  }
  private void showTrackInfo(final AudioItem item,
                             final LoadResult trackInfo) {
    // The fields are cleared at once; the dialog work is posted because the caller may be a task
    // callback.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String newLine =
            System.getProperty("line.separator");
          // An empty or null result gives just the item title and no trackInfoShoutcast text.
          if (trackInfo == null ||
            trackInfo ==
              LoadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            if (trackInfo.getDescription()
              .length() > 0) {
              // A description is placed under the title after a blank line, e.g. "Title", two line
              // separators, then the description.
              trackInfoTitle = item.title +
                newLine + newLine +
                trackInfo.getDescription();
            } else {
              trackInfoTitle = item.title;
            }
            // Five lines: online or offline from streamStatus, current and unique listeners, peak,
            // max, and bitrate.
            trackInfoShoutcast =
              (trackInfo.streamStatus !=
                0 ?
                getString(
                  R.string.metadata_status_online) :
                getString(
                  R.string.metadata_status_offline)) +
                newLine +
                getString(R.string
                    .metadata_current_listeners,
                  trackInfo.currentListeners,
                  trackInfo.uniqueListeners) + newLine +
                getString(
                  R.string.metadata_peak_listeners,
                  trackInfo.peakListeners) + newLine +
                getString(
                  R.string.metadata_max_listeners,
                  trackInfo.maxListeners) + newLine +
                getString(
                  R.string.metadata_bitrate,
                  trackInfo.bitrate);
          }
          // Artist, album and year are always blanked here, so those dialog sections stay hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription =
            item.description;
          // A new dialog starts at the top; only a restored one reuses a saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewErrorHtml(item.uri);
        }
      });
    }
  }
  private void playTrack(int pos) {
    if (playlist != null) {
      // The local cursor moves first so the adapter and the service both see the chosen index.
      playlist.setCurrentIndex(pos);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)
      recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(pos);
    }
    // Nothing is sent unless the adapter has an item at pos and the service is available.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setResumePlayback(false);
      Intent intent = new Intent(
        audioService.getPlayAction(), null,
        this, audioService.getClass());
      intent.putExtra("com.welvilor.orgdangdut2018.extra.TRACK_INDEX", pos);
      startService(intent);
      // Dropping the cached title view makes updateSeekBar refill the title from the service.
      trackTitleView = null;
      // If not yet bound, the same play intent is used to bind, and onServiceConnected then
      // refreshes the controls.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection,
          Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem =
      menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // The submenu checks the item that matches the saved shuffle mode, off for SEQUENTIAL and
        // on otherwise.
        int itemId = shuffleMode ==
          Playlist.ShuffleMode.SEQUENTIAL ?
          R.id.shuffle_mode_off :
          R.id.shuffle_mode_on;
        MenuItem item = shuffleMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Starts on the off item, so a mode outside the three cases still checks off.
        int itemId = R.id.repeat_mode_off;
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
        }
        MenuItem item = repeatMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  /**
   * Receives the two SetRingtoneService results; it matches both actions but takes no action on
   * either.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
      String action = data.getAction();
      if ("com.welvilor.orgdangdut2018.SetRingtoneService.RINGTONE_SET"
        .equals(action)) {
      } else if ("com.welvilor.orgdangdut2018.SetRingtoneService.ERROR"
        .equals(action)) {
      }
    }
  }
  public class PlaylistManagerReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      String action = data.getAction();
      if ("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action)) {
        // Worked out before the field is replaced, so it tests the service against the previous
        // playlist.
        boolean sendPlaylist =
          audioService != null &&
            (audioService.getPlaylist() == null ||
              audioService.getPlaylist()
                .matches(playlist));
        repeatMode = loadRepeatMode();
        shuffleMode = loadShuffleMode();
        Playlist readPlaylist =
          Audio209376_PlaylistManager.getLoadedPlaylist();
        // The loaded playlist takes the persisted modes, is synced with the service, shown, and
        // written back with savePlaylist.
        if (readPlaylist != null) {
          playlist = readPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          savePlaylist();
          if (sendPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // If the loaded playlist is paused in the service, the time label starts blinking.
          if (audioService != null
            && isPlaylistPlaying()
            && audioService
            .getPlaybackState() ==
            AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        // If no saved playlist could be loaded, a full expansion starts instead.
        expandPlaylist();
      } else if ("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
        boolean sendPlaylist =
          audioService != null &&
            (audioService.getPlaylist() == null ||
              audioService.getPlaylist()
                .matches(playlist));
        repeatMode = loadRepeatMode();
        shuffleMode = loadShuffleMode();
        Playlist readPlaylist =
          Audio209376_PlaylistManager.getLoadedPlaylist();
        if (readPlaylist != null) {
          playlist = readPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (sendPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is hidden even when the manager handed back no playlist.
        hideRefreshItem();
      } else if ("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)) {
      } else if ("com.welvilor.orgdangdut2018.Audio209376.PlaylistManager.broadcast.ERROR"
        .equals(action)) {
        String statusString = data.getStringExtra(
          "com.welvilor.orgdangdut2018.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The status extra is turned back into the enum by name; only ERROR_EXPANDING leads to
          // any action.
          PlaylistStatus status =
            PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  // Carries the service's current track and playback state over to a newly loaded playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareSync();
        // A service playlist that is not the same object as this screen's playlist must at least
        // match the new one; if it doesn't, the service is left alone.
        if (!servicePlaylist.isSame(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if it still points at the item the service is
          // playing. Otherwise the item is searched in the new list, first as an item and then by
          // uri.
          if (index == -1 || !AudioItem.areSame(
            servicePlaylist.getItem(index),
            audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // Example: the service plays the item at index 4 of its list, and it sits at index 2 in
          // the new list, so the new list's current index becomes 2. A -1 leaves the index
          // unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state so rows show playing or paused correctly.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
  private void refreshTrackList() {
    if (recyclerView != null) {
      // The adapter is created once and then only given the new playlist, which keeps the
      // RecyclerView and its scroll state.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this,
          playlist, R.layout.audio_list_row_audio209376));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)
          recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // Scrolls back to the position savePlaybackPosition stored, or to the top if none was
        // stored.
        int listIndex = prefs.getInt(LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // On a fresh launch this starts the first track if the service is stopped, or paused on a
      // different playlist. If the service isn't bound yet, autoPlayPending stays set and
      // onServiceConnected plays track 0 instead.
      if (autoPlayPending && playlist != null) {
        if (audioService != null) {
          boolean isSamePlaylist =
            playlist.matches(audioService.getPlaylist());
          boolean needStart = audioService.isStopped() ||
            (audioService.isPaused() && !isSamePlaylist);
          if (needStart) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }
  public class AudioServiceReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
      String action = data.getAction();
      // Broadcasts are ignored unless this playlist is the service's, so another playlist playing
      // does not change these controls.
      if (isPlaylistPlaying()) {
        if ("com.welvilor.orgdangdut2018.broadcast.STATE_CHANGED"
          .equals(action)) {
          AudioService.PlaybackState state;
          // valueOf throws if the state extra is missing or not an enum name.
          state = AudioService.PlaybackState.valueOf(
            data.getStringExtra(
              "com.welvilor.orgdangdut2018.extra.STATE"));
          data.getIntExtra(
            "com.welvilor.orgdangdut2018.extra.PLAYER_TYPE",
            0);
          switch (state) {
            // Preparing shows the new title and the pause button, stops blinking and resets the
            // time to 0:00.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(
                  audioService.getTrackTitle());
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              // The title is blanked on stop unless it already shows the no_track placeholder.
              if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;
            // Paused shows play and starts the blinking time label.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
          }
          // Every state change redraws all rows, which refreshes their per-track state.
          RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.welvilor.orgdangdut2018.broadcast.POSITION_CHANGED"
          .equals(action)) {
          if (seekBar != null) {
            int seekPosition = data.getIntExtra(
              "com.welvilor.orgdangdut2018.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.welvilor.orgdangdut2018.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
          String text =
            data.getStringExtra("com.welvilor.orgdangdut2018.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no_track placeholder. A text that arrives after a stop is
          // blanked unless the title already shows the placeholder.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else if (audioService != null &&
            audioService.getPlaybackState() ==
              AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
          setTrackTitle(text);
        } else if ("com.welvilor.orgdangdut2018.broadcast.TRACK_CHANGED"
          .equals(action)) {
        } else if ("com.welvilor.orgdangdut2018.broadcast.ERROR"
          .equals(action)) {
          String errorMessage =
            data.getStringExtra("com.welvilor.orgdangdut2018.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
  /**
   * Background pass that brings the cache service's per-track records in line with the files on
   * disk and with the player's state. It reports whether anything changed so onPostExecute redraws
   * the list only then.
   */
  final class CacheStateTask
    extends AsyncTask<Object, Object, Object> {
    Audio209376 audioActivity;
    @Override
    protected Object doInBackground(Object... params) {
      boolean changed;
      if (audioActivity.playlist != null &&
        audioActivity.audioCacheService != null) {
        boolean keepCacheFiles =
          CachePolicy.keepCached();
        boolean checkForMissingQueued =
          CachePolicy.isAutoDownloadEnabled();
        if (audioActivity.audioService != null) {
          Playlist servicePlaylist =
            audioActivity.audioService.getPlaylist();
          boolean playerPlaylistIsPlaying =
            audioActivity.playlist.matches(servicePlaylist);
          // When another playlist is playing, current item is AudioItem.empty(), so no row here
          // counts as current.
          AudioItem currentItem = playerPlaylistIsPlaying ?
            audioActivity.audioService
              .getCurrentItem() : AudioItem.empty();
          int numItems =
            audioActivity.playlist.size();
          changed = false;
          // The loop checks isCancelled on each pass, so onStop's cancel ends it between items.
          for (int i = 0; i < numItems && !isCancelled(); ++i) {
            AudioItem audioPlaylistItem =
              audioActivity.playlist.getItem(i);
            if (audioPlaylistItem != null) {
              String uri = audioPlaylistItem.uri;
              boolean isCurrentItem =
                audioPlaylistItem.isSameAs(currentItem);
              if (audioActivity.audioCacheService
                .contains(uri)) {
                CacheItem item =
                  audioActivity.audioCacheService.getItem(uri);
                // A record marked downloaded is reset unless keepCached holds and the file exists.
                // For example, with keepCached false every downloaded record is reset.
                if (item.downloaded &&
                  !(keepCacheFiles && audioActivity.cacheFileExists(uri))) {
                  audioActivity.audioCacheService
                    .setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = item.state;
                // With isAutoDownloadEnabled, items left QUEUED are requested again, except streams and
                // non-cacheable items.
                if (checkForMissingQueued &&
                  state == CacheItem.CacheState.QUEUED) {
                  if (audioPlaylistItem.isCacheable() &&
                    !audioPlaylistItem.source.isLiveStream()) {
                    audioActivity.audioCacheService.download(
                      audioPlaylistItem.uri,
                      false, false);
                  }
                } else if ((state == CacheItem
                  .CacheState.PLAYING ||
                  state == CacheItem.CacheState.STREAMING) &&
                  (!playerPlaylistIsPlaying || !isCurrentItem)) {
                  audioActivity.audioCacheService
                    .setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record takes the player's state: STREAMING or PLAYING while
              // playing, PAUSED when paused.
              if (playerPlaylistIsPlaying && isCurrentItem) {
                if (audioActivity.audioService.isPlaying()) {
                  if (audioActivity.audioService.isStreaming()) {
                    audioActivity.audioCacheService
                      .setStatus(uri, CacheItem
                        .CacheState.STREAMING);
                    changed = true;
                  } else {
                    audioActivity.audioCacheService
                      .setStatus(uri, CacheItem
                        .CacheState.PLAYING);
                    changed = true;
                  }
                } else if (audioActivity.audioService
                  .isPaused()) {
                  audioActivity.audioCacheService
                    .setStatus(uri, CacheItem
                      .CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the downloaded flags are checked; playback states are left as
          // they are.
          int numItems =
            audioActivity.playlist.size();
          changed = false;
          for (int i = 0; i < numItems && !isCancelled(); ++i) {
            AudioItem audioPlaylistItem =
              audioActivity.playlist.getItem(i);
            if (audioPlaylistItem != null) {
              String uri = audioPlaylistItem.uri;
              if (audioActivity.audioCacheService.contains(uri)
                && audioActivity.audioCacheService.getItem(uri).downloaded
                && !(keepCacheFiles && audioActivity.cacheFileExists(uri))) {
                audioActivity.audioCacheService
                  .setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return Boolean.valueOf(changed);
    }
    @Override
    protected void onCancelled() {
    }
    @Override
    protected void onPostExecute(Object result) {
      boolean changed = ((Boolean) result).booleanValue();
      // A cancelled task or one that made no change leaves the list as it is.
      if (!isCancelled() && changed &&
        audioActivity.recyclerView != null) {
        RecyclerView.Adapter adapter =
          audioActivity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  /**
   * Broadcast receiver for the cache service whose onReceive is empty.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
    }
  }
}
