/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives playback through a
 * bound AudioService. onCreate builds the playlist from four string-array resources or asks
 * Audio160666_PlaylistManager to load or expand a JSON file; PlaylistManagerReceiver adopts the
 * result and hands it to the service. onStart binds the service and registers receivers that
 * onStop unregisters, and AudioServiceReceiver turns service broadcasts into seek bar, title and
 * button updates. Shuffle and repeat choices persist in shared preferences and are copied into
 * both the activity's and the service's playlists. Sound-setting menu actions carry
 * pendingRequestCode and pendingItemId through the permission steps.
 */
package com.meldetec.doaqunutoffline;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

public class Audio160666 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean sFirstRun = true;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable hands it this
     * activity together with the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and the Stopped and now-playing handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Assigned in onServiceConnected and cleared in onDestroy. Binding completes asynchronously,
     * so clicks, menu choices and broadcasts can arrive while it is still null, which is why
     * nearly every user checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound decides whether onStop unbinds and whether playTrack has to bind with its own
     * play intent; onServiceDisconnected clears it.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * Assigned by cacheConnection's callback. While it is null, the download and delete context
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop, so a sync that is still running never reports back after
     * the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    int appNameId = -1;
    /**
     * A sound request waiting on permissions: code 1 is ringtone, 2 notification, 3 alarm, and the
     * item id is the playlist position. Both are -1 when nothing waits; they survive the rationale
     * dialog, the write-settings screen (request 50) and the runtime permission prompt.
     */
    private int pendingRequestCode;
    private int pendingItemId;
    /**
     * Read afresh from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackMode;

    /**
     * Created lazily by showToast and then reused for every later message.
     */
    private Toast toast = null;

    /**
     * activeColor tints enabled controls and any shuffle or repeat icon whose mode is on;
     * inactiveColor tints icons whose mode is off. applyTheme recomputes both.
     */
    private int activeColor;
    private int inactiveColor;

    private View trackInfoView;
    /**
     * Vertical scroll of the track dialog's description. It is captured in onSaveInstanceState
     * only while the dialog shows, reset to 0 whenever new info is loaded, and reapplied by
     * onPrepareDialog once layout is done.
     */
    int trackInfoScrollY;

    /**
     * Contents of the track info dialog (id 2), written by fillTrackInfo or the metadata callback
     * and read by onPrepareDialog, where a null or empty field hides its whole section. All six
     * survive recreation through the instance-state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched, set from the context menu before showDialog(3).
     * onPrepareDialog(3) starts a fetch only while it is set, and it is saved as
     * "GettingTrackInfo" so a fetch interrupted by recreation starts again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or onDestroy can stop it.
     */
    MetadataTask infoTask;
    /**
     * URL last reported through onBadHtml. isNewHtml returns false for that same URL, so a second
     * info request on that stream shows empty stream data at once instead of fetching again. Being
     * volatile, a write from any thread is seen by the next read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track dialog is open; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it with pendingItem to pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Result of Playlist.isExpandable. When true the playlist comes from the manager service, and
     * the refresh action, onStop's save and onRestart's reload apply; when false onCreate builds
     * it in place.
     */
    private boolean playlistExpandable;
    // play the first track as soon as both the playlist and the audio service are ready
    private boolean autoPlay;
    private boolean retainingConfig;

    /**
     * Refresh menu item; null before onCreateOptionsMenu runs or when the menu drops refresh.
     * progressPending remembers a spinner request made while it was null, and needRefreshAction
     * decides whether the menu keeps the item at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's instance it can be
     * the very same object the service holds, so index and mode changes made here then reach the
     * service directly.
     */
    private Playlist playlist;
    private CacheObserver cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Gates for the ringtone, notification, alarm and share context entries and their handlers;
     * all start true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareActionShown;

    /**
     * Whether the last blink hid the current-time view, so the next tick shows it again.
     */
    private boolean timeHidden;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructed the
     * activity; the metadata callbacks post their dialog changes through it.
     */
    private final Handler handler;

    /**
     * Display rotation read at the end of onCreate; -1 until then or when no default display is
     * found.
     */
    private int displayRotation;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * A paused player is shown by blinking the elapsed time; startBlinking and stopBlinking drive
     * this Blinker's handler and running flag directly.
     */
    private Blinker timeBlinker;
    /**
     * Polls the service once per second while it plays and reschedules itself on the seek bar.
     */
    private Runnable progressUpdater;

    public Audio160666() {
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
        this.playbackMode = PlaybackMode.STREAM;
        // activeColor starts at a fixed ARGB constant and inactiveColor copies it; applyTheme in
        // onCreate replaces both.
        this.activeColor = -536870913;
        this.inactiveColor = this.activeColor;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionShown = true;
        this.timeHidden = false;
        this.handler = new Handler();

        // -1 marks the rotation as not yet read.
        this.displayRotation = -1;

        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service, unwrapped here rather than
                // through a method on the binder.
                audioService = (AudioService) (((ServiceBinder) service).reference.get());
                Audio160666.this.serviceBound = true;
                // With a service now present, the seek bar is enabled, sized and positioned when
                // it is playing this playlist, or disabled otherwise.
                Audio160666.this.updateSeekBar();
                // A service already paused on connect starts the blinking time right away,
                // matching what the Paused broadcast would have done.
                if (audioService.getState() == AudioService.State.Paused) {
                    startBlinking();
                }
                // Three cases: the service holds a non-empty playlist that is the same as ours, so
                // we adopt its instance and its current index and state; it holds nothing or an
                // empty list, so it gets ours; or it holds a different non-empty playlist, which
                // is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                        // Replacing the field and the adapter's playlist with the service's object
                        // keeps the list's highlighted row in step with what the service plays.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.errorCount = 0;
                            audioService.setLoopTrack(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Handing over a playlist resets the service's error count and turns
                        // looping of a single track off, the same steps every other hand-over in
                        // this class follows.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setLoopTrack(false);
                    }
                    // autoPlay is cleared right after use, so playback starts at most once per
                    // request.
                    if (autoPlay) {
                        playTrack(0);
                        autoPlay = false;
                    }
                }
                // Indicators are refreshed here because the mode getters can fall back to the
                // service's modes.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                Audio160666.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Marks the cache service as bound before deciding which cache file it should
                // hold.
                cacheService = (AudioCacheService) (((ServiceBinder) service).reference.get());
                cacheBound = true;

                if ("Audio160666_cache.dat".length() > 0) {
                    // Only one cache file is live in the service at a time. When another file is
                    // loaded, its contents are saved first and this file's name is parked in
                    // pendingLoadFileName; an empty pending name means no switch is waiting.
                    if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                        // A different file is live, so it is saved first and this file is queued
                        // in pendingLoadFileName; an identical name needs no load, so the queue is
                        // cleared.
                        if (!"Audio160666_cache.dat".equals(cacheService.loadedFileName)) {
                            cacheService.pendingLoadFileName = "Audio160666_cache.dat";
                            cacheService.startSave(cacheService.loadedFileName);
                        } else {
                            cacheService.pendingLoadFileName = "";
                        }
                    } else {
                        cacheService.startLoad("Audio160666_cache.dat");
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio160666.this.cacheBound = false;
                Audio160666.this.cacheObserver = null;
            }
        };

        this.timeBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // The toggle is skipped until the current-time view has been looked up by
                // setCurrentTime.
                if (currentTimeView != null) {
                    if (timeHidden) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeHidden = !timeHidden;
                }
            }
        });

        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // The loop ends by itself: it stops rescheduling once the service is gone, the
                // seek bar was dropped in onStop, or playback is no longer running.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none, and the time text shows
                        // 0:00 instead of formatting it.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        // Rescheduling only while playing keeps the one-second poll from running
                        // when paused or stopped; updateSeekBar restarts it.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * is playing this screen's playlist, so a service busy with another playlist never changes
     * this screen's title, bar or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The empty first branch is what filters out broadcasts for other playlists.
            if (!isPlayingThisPlaylist()) {
            } else if ("com.meldetec.doaqunutoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.STATE");
                intent.getIntExtra("com.meldetec.doaqunutoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of an AudioService.State constant;
                // Enum.valueOf throws for a null or unknown name.
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the pause button, stops blinking and resets the bar to 0:00,
                    // and the title takes the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar, shows play and blanks the title unless it already
                    // reads no_track, so the no-track message stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    // Playing re-reads duration and position and restarts the one-second poll
                    // through updateSeekBar.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so per-row playing indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meldetec.doaqunutoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing and is shown as both bar progress
                // and time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.meldetec.doaqunutoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.meldetec.doaqunutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. While stopped, a real text
                // is blanked unless the title already reads no_track; for example, stopped with
                // status "Song" gives an empty title.
                String nowPlayingText = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitle(nowPlayingText);
            } else if (!"com.meldetec.doaqunutoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.meldetec.doaqunutoffline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without a message the title is left as is.
                String errorMessage = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.doaqunutoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meldetec.doaqunutoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers expansion, and expansion errors hide the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service exists and holds no playlist or
                // one that is the same as the old playlist.
                boolean isPlaying = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Modes come from preferences, so the user's current shuffle and repeat choices
                // override whatever the loaded file carries.
                Playlist.RepeatMode repeatMode = Audio160666.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio160666.this.getShuffleMode();
                // The manager passes its result through a static slot rather than in the intent.
                Playlist loadedPlaylist = Audio160666_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Only a freshly loaded playlist is saved back at once; the expand path relies
                    // on the manager's SAVE_AFTER_EXPANDING extra.
                    savePlaylist();
                    // A second hand-over to the service when it was idle on or playing the old
                    // playlist; syncServicePlaylist has already made one.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    // Resumes the blinking time if the service turns out to be paused on this
                    // playlist.
                    if (!(audioService == null || !isPlayingThisPlaylist() || audioService.getState() != AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources through the
                // manager, which shows the spinner again.
                Audio160666.this.startPlaylistExpand();
            } else if ("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, without saving; the spinner is hidden even when no
                // playlist came back.
                boolean isPlaying = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Audio160666.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio160666.this.getShuffleMode();
                Playlist loadedPlaylist = Audio160666_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not a playlist was returned, so the refresh spinner never stays
                // up after an expand finishes.
                hideProgress();
            } else if (!"com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // PLAYLIST_SAVED needs no work; an ERROR broadcast only matters when expanding
                // failed, since that is the case that showed the spinner.
                if ("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.meldetec.doaqunutoffline.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must name a PlaylistStatus constant exactly; valueOf
                        // throws otherwise.
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING:
                                hideProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or playlist. Callers assign the playlist field first, so
        // the field-by-field check below compares the new playlist with the service's. When they
        // differ but are the same playlist, the service's current track is located in the new
        // list; a different playlist returns without any hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service the index repair is skipped and the new list is
            // handed over as is.
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean equal;
                // Same object, or all ten fields equal, means nothing needs to be repaired.
                if (current == servicePlaylist) {
                    equal = true;
                } else if (current instanceof Playlist) {
                    equal = ObjectUtils.equal(servicePlaylist.path, current.path)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.title, current.title)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    equal = false;
                }
                // The current index must be carried over before the hand-over, or the service
                // would lose which track it plays.
                if (!equal) {
                    // A service playing some other playlist keeps it; this path returns without
                    // calling setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused only while it still points at the
                    // service's current item; otherwise the item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        index = -1;
                        if (audioItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (audioItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Second pass matches by URI ignoring case. Example: the service plays
                            // "Song.MP3", which equals no item, but item 4 has uri "song.mp3", so
                            // index 4 is chosen.
                            if (index == -1) {
                                String uri = audioItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's player state, which savePosition later
                // persists.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service held no playlist or the new one matched; the error count is
            // reset with each hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Persists the first fully visible row, plus the playlist's player state and current index, to
     * this activity's private preferences; refreshList scrolls back to listIndex. Called from
     * onPause and before a refresh.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, as with an empty list, and is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState is stored by enum name.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Builds share text for an item from title, artist, album and year. Example: title "Song",
     * artist "Ann", no album, year "1999" gives "Song (Ann, 1999)"; a remote item then gets " "
     * and its uri appended, and an item without a title falls back to its uri alone.
     */
    private String describeItem(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            str = "";
            // A title is required for the detailed form; without one the uri is used alone and
            // artist, album and year are ignored.
            if (!(audioItem.title == null || audioItem.title.length() <= 0)) {
                str = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined by ", " inside one pair of parentheses, and the parentheses
                // appear only when at least one part is non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    str = str + " (";
                    if (hasArtist) {
                        str = str + artist;
                        if (hasAlbum) {
                            str = str + ", " + album;
                        }
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasAlbum) {
                        str = str + album;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasYear) {
                        str = str + year;
                    }
                    str = str + ")";
                }
                // Only remote items add their uri, which lets the receiver of the share reach the
                // stream.
                if (audioItem.isRemote()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + audioItem.uri;
                }
            } else if (!(audioItem.uri == null || audioItem.uri.length() <= 0)) {
                str = audioItem.uri;
            }
        }
        // The result goes through the listening_to format string, so even a null item yields that
        // text with an empty argument.
        return getString(R.string.listening_to, str);
    }

    /**
     * First step after write-settings access for setting a sound: keeps the request, then either
     * acts at once when storage access is granted, asks after an explanation dialog, or asks
     * directly. Answers to the permission prompt arrive in onRequestPermissionsResult with the
     * same request code.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        // This branch runs when the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The platform decides when an explanation should come first; the dialog's positive
            // button asks, anything else clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to ask; every other answer drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio160666.this.pendingRequestCode = -1;
                                Audio160666.this.pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio160666.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio160666.this.pendingRequestCode);
                                break;
                            default:
                                Audio160666.this.pendingRequestCode = -1;
                                Audio160666.this.pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio160666.this.pendingRequestCode = -1;
                        Audio160666.this.pendingItemId = -1;
                    }
                });
            } else {
                // The request code doubles as the permission request code, so
                // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: codes 1 to 3 map to the three RingtoneManager types; other
            // codes do nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after acting so a later settings result can't replay the request.
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * System settings writes need explicit user approval only from API 23 (M); earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Sets up the controls, then picks the playlist source: if the manager is already loading or
     * expanding it only waits, if the playlist is expandable it starts a load, and otherwise it
     * builds the playlist here from resources and fills the list at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio160666_activity_title);

        // The music controls live in a stub that is inflated here, before any control lookups; the
        // stub is hidden if inflation produced nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            // Every control below is looked up after this, so a missing control simply gets no
            // listener.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are kept in fields because updatePlayPauseButtons toggles them
        // often.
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

        // The layout must contain the recycler; it is used without a null check here and later.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // The app name id is looked up once and reused for share texts.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        // Restores track-info and refresh state; the bundle keys must match those written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.pendingItem = gettingItem;

            // Info is pending when the dialog was showing or a fetch was still in flight.
            trackInfoPending = gettingItem != null ? true : trackInfoPending;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        this.autoPlay = false;
        // A load or expand already running, for example across a rotation, isn't restarted; its
        // broadcast will deliver the playlist, and an expand only needs its spinner back.
        if (Audio160666_PlaylistManager.isLoadingOrExpanding(this)) {
            // After recreation the refresh flags come from the bundle; only a fresh start computes
            // them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio160666_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            // Expandable playlists come from the manager; the list stays empty until
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0;

                // The max age passed to the manager is 0 while track info is showing or pending,
                // and 24 hours otherwise.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A fixed playlist is built in place from four parallel string arrays, one entry
                // per track.
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.path = "Audio160666/playlist_631373_417767_160666";
                builder.state = Playlist.Builder.State.LOADING;
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio160666_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio160666_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio160666_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio160666_track_types);

                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;
                build:
                {
                    // All four arrays must exist and have equal lengths; otherwise items stays
                    // null and the playlist is still marked LOADED. Example: three files but two
                    // titles gives a playlist with no items.
                    if (!(trackFiles == null || trackTitles == null || trackDescriptions == null || trackTypes == null || trackFiles.length != trackTitles.length || trackFiles.length != trackDescriptions.length || trackFiles.length != trackTypes.length)) {
                        builder.items = new ArrayList<>(trackFiles.length);
                        for (int i = 0; i < trackFiles.length; i++) {
                            // A builder switched to CANCELLED leaves the block early, skipping the
                            // timestamp and the LOADED state.
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break build;
                            }
                            String str = trackFiles[i];
                            // Each type string must be the exact name of an AudioItem.Type
                            // constant; valueOf throws otherwise.
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = str;
                            itemBuilder.title = trackTitles[i];
                            itemBuilder.description = trackDescriptions[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    // Reached after the items loop or when the arrays don't match.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.LOADED;
                }

                // Modes come from preferences, so the user's last shuffle and repeat choices apply
                // to the rebuilt playlist.
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();

                refreshList();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Reads the current rotation; a null default display leaves it at -1.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyTheme to derive colors from the toolbar theme rather than a swatch.
        applyTheme(-1);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resources and save it. It seeds the
     * manager's static slot with an item-less playlist carrying path, modes and owner, passes the
     * four array ids and the file name, and shows the spinner until PLAYLIST_EXPANDED or ERROR
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio160666_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.path = "Audio160666/playlist_631373_417767_160666";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The seed is stored before startService so the manager finds it when the intent is
        // handled.
        Audio160666_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.meldetec.doaqunutoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio160666_track_files);
        intent.putExtra("com.meldetec.doaqunutoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio160666_track_titles);
        intent.putExtra("com.meldetec.doaqunutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio160666_track_descriptions);
        intent.putExtra("com.meldetec.doaqunutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio160666_track_types);
        intent.putExtra("com.meldetec.doaqunutoffline.PlaylistManager.extra.FILENAME", "Audio160666_playlist.json");
        // Tells the manager to write the expanded playlist to Audio160666_playlist.json, the file
        // the load action reads.
        intent.putExtra("com.meldetec.doaqunutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * Asks the manager to read Audio160666_playlist.json with the given max age; the answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver turns into an
     * expand.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.action.LOAD", null, this, Audio160666_PlaylistManager.class);

        intent.putExtra("com.meldetec.doaqunutoffline.PlaylistManager.extra.FILENAME", "Audio160666_playlist.json");
        // onCreate passes 0 while track info is showing or pending and 24 hours otherwise;
        // onRestart passes 24 hours.
        intent.putExtra("com.meldetec.doaqunutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Stops any metadata fetch and drops the item and service references after the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Recomputes active and inactive tints and applies them: transport controls, title and times
     * take the active color, shuffle and repeat start inactive. -1 derives the active color from
     * the toolbar theme's primary text color; when that theme can't be resolved both keep their
     * previous value.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        // The inactive tint is the theme's secondary text color derived from the active one,
        // falling back to the active color itself.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }

        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive here; updateModeIndicators later tints whichever mode
        // is on.
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Receives colors from the toolbar swatch: the background goes on the controls bar and the
     * text color drives applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color, leaving the bar's background unchanged.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent screen can be reached, using this activity
     * and "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestSettingsPermission. If access is
     * now granted and a request is still pending, the flow moves on to storage permission; if not,
     * the pending request is dropped. The result is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set; -1 in either means the request was already
                // dropped.
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Flags that a configuration change is retaining state; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles share, refresh, mode choices, stop and go-to-current. Share text comes from the
     * prepared service, else from the playlist's current item, else from the app name. Shuffle
     * choices leave handled false, so the base class still receives the item after the mode
     * changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = false;
        if (itemId == R.id.share) {
            String str = "";
            // The service text is used whenever the service is prepared, even if it is playing
            // another playlist.
            if (!(audioService == null || !audioService.isPrepared())) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    str = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + audioItem.uri;
                    }
                }
            } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                // Without a prepared service, the current item of this playlist is described
                // instead; no current index means no text here.
                str = describeItem(playlist.getCurrentItem());
            }
            // Empty text falls back to "listening to" plus the app name.
            if (str.length() == 0) {
                str = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, str);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.refresh) {
            // Saves the scroll position first so the rebuilt list can return to it, then rebuilds
            // the playlist from resources.
            savePosition();
            startPlaylistExpand();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // Shuffle choices change the mode only.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat choices count as handled only when a playlist exists; otherwise they go on to
            // the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.stop) {
            // Stop goes through the service's stop action so the service handles it like any other
            // command.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // Go to current track only reports that no current track is available.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the options menu. Share becomes an always-visible action when shareActionShown is
     * true and is removed otherwise. Refresh stays only when needRefreshAction is true, and its
     * item is kept in refreshItem for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now that refreshItem is set.
            if (this.progressPending) {
                showProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        int checkedId;
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                // Anything other than SEQUENTIAL checks the shuffle-on entry.
                checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(checkedId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Unknown repeat values check the off entry.
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the shuffle mode from the shared "AudioActivity" preferences under PLAYLIST_MODE,
     * defaulting to SEQUENTIAL, with fallbacks to the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.meldetec.doaqunutoffline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored value must be a ShuffleMode constant name; valueOf throws for anything
            // else.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Applies a shuffle mode to both playlists, updates the indicator, persists it under
     * PLAYLIST_MODE and shows the optional message. Turning shuffle on reshuffles this playlist
     * and gives the service the same order when sizes allow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be another object, so the mode is set on it separately.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                Playlist current = playlist;
                // The service copies this playlist's shuffle order when both exist and sizes
                // agree, or when the service's list is null or empty. Example: order of 10 and
                // service list of 10 gives a copy; order of 10 and service list of 12 makes the
                // service shuffle on its own.
                if (!(current == null || current.shuffleOrder == null || (servicePlaylist.items != null && servicePlaylist.items.size() != 0 && current.shuffleOrder.size() != servicePlaylist.items.size()))) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Indicator first, then the preference; commit writes synchronously.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.meldetec.doaqunutoffline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current icon in
     * the active tint; other values fall back to inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                // SHUFFLE only re-tints, relying on the shuffle icon already set.
                case SHUFFLE:
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences under REPEAT_MODE, defaulting to OFF, with
     * fallbacks to the playlist, then the service, then OFF. The stored name must be a RepeatMode
     * constant; valueOf throws otherwise.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.meldetec.doaqunutoffline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies a repeat mode to the service through its setter and to this playlist's field,
     * updates the indicator, persists it under REPEAT_MODE with a synchronous commit and shows the
     * optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.meldetec.doaqunutoffline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
     * repeat icon active; unknown values fall back to inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                // Only ONE_TRACK swaps in a distinct icon.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Refreshes both indicators from the resolved modes; used after service connection and
     * playlist changes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the two managed dialogs: 2 shows track info, 3 is the spinner shown while info is
     * fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                // OK and cancel both mark the dialog closed so recreation won't reopen it.
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio160666.this.showingTrackInfo = false;
                    }
                };

                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, closeListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio160666.this.showingTrackInfo = false;
                    }
                }).create();
            // An indeterminate spinner; the fetch itself starts in onPrepareDialog(3).
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and clears the pending item, so a
                // finished fetch can't reopen the dialog later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            Audio160666.this.pendingItem = null;
                            // removeDialog discards the instance so the next showDialog(3) builds
                            // a fresh spinner.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2, fills each section of the info view from the track fields, hiding heading, line
     * and text of empty ones. For id 3, starts the fetch for pendingItem, or removes the spinner
     * when no item is pending, as after recreation once a fetch has already finished.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The info view is filled only while showingTrackInfo is set.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections each follow the same rule:
                // all three views show when the text is non-empty, otherwise all three are GONE.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description is long enough to scroll, so the saved scroll
                        // position is restored here.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; scrolling before then would
                            // have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio160666.this.trackInfoScrollY);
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
            // Captured in a final local so the callbacks show info for the item that started the
            // fetch.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch stream data from the stream URL, other items read tag
                // metadata.
                if (item.type.isLiveStream()) {
                    // A URL that failed before skips the network request and shows the item with
                    // empty stream data.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onTrackDataLoaded(TrackData trackData) {
                                showTrackInfo(item, trackData);
                            }

                            @Override
                            public void onBadHtml(String url) {
                                lastBadHtml = url;
                                showTrackInfo(item, TrackData.empty());
                            }
                        });

                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // Known-bad URL: the dialog opens straight away with title and description
                        // only.
                        showTrackInfo(item, TrackData.empty());
                    }
                } else {
                    // Both metadata kinds report through this one listener.
                    this.pendingItem = item;
                    MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                            infoTask = null;
                            pendingItem = null;
                            // The dialog switch is posted to the handler so it happens on the
                            // handler's thread whatever thread calls back.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // An empty or missing tag title falls back to the item's
                                        // own title; the stream section is blanked and the
                                        // description comes from the item.
                                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackAlbum = album;
                                        trackArtist = artist;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through a file descriptor; other items are fetched by URL.
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(metadataListener);

                        this.infoTask = metadataTask;
                        try {
                            String path;
                            String fileName = item.uri;
                            String folder = this.playlist.folder;
                            // Example: folder "audio" and uri "song.mp3" open "audio/song.mp3"; an
                            // empty or null folder opens the uri alone. The playlist must be
                            // non-null here.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + fileName;
                            } else {
                                path = fileName;
                            }
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset can't be opened, for instance when it is stored
                            // compressed, the dialog still opens with the item's own title and
                            // description.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items hand their uri to the URL metadata task.
                        UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);

                        this.infoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // Nothing pending: the spinner is removed on the next handler turn instead of
                // hanging open.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Saves the list position each time the screen leaves the foreground, then clears the
     * retention flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * For expandable playlists, reacts to what the manager last finished: EXPANDED rebuilds again,
     * SAVED reloads the file with a 24-hour max age, and any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            // The status comes from the manager, so a restart after work done while stopped picks
            // up the newest playlist.
            PlaylistStatus status = Audio160666_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds once per start. bindRequested blocks a second bindService while the first connection
     * is still on its way, and onStop resets both flags. Each receiver is registered only when its field is null, and onStop unregisters and clears it, so
     * each start registers it exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference applies without recreating the screen.
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.meldetec.doaqunutoffline.audio.action.START", null, this, AudioService.class);

            // Player type 0 is the same value the play button and the receiver use.
            intent.putExtra("com.meldetec.doaqunutoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meldetec.doaqunutoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.meldetec.doaqunutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.meldetec.doaqunutoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.meldetec.doaqunutoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.meldetec.doaqunutoffline.broadcast.ERROR");
            // Filters get the DEFAULT category to match broadcasts sent with it.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.meldetec.doaqunutoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.meldetec.doaqunutoffline.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Called even before the service connects; the seek bar is then disabled until
        // onServiceConnected updates it.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, stops any cache sync, unbinds the service, unregisters all
     * three receivers and drops cached views. Anything registered in onStart has to be released
     * here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio160666_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the background loop at its next item and makes onPostExecute skip its
        // refresh.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both flags are reset only here, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again; a null title view
        // also lets updateSeekBar reset the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        hideProgress();
    }

    /**
     * Passes the current playlist to the manager through its static slot, then starts the SAVE
     * action for Audio160666_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.action.SAVE", null, this, Audio160666_PlaylistManager.class);
        intent.putExtra("com.meldetec.doaqunutoffline.PlaylistManager.extra.FILENAME", "Audio160666_playlist.json");
        // Must happen before startService so the manager saves this playlist and not an older one.
        Audio160666_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the per-row menu: the group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. Invalid positions get no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        Playlist current = this.playlist;
        if (current != null) {
            if (current.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only for rows that have an item; group 6 opens the
                    // fetch spinner.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone entry appears only on devices that report telephony.
                if (this.ringtoneMenuEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (this.notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches context actions by group id with the row position as item id. Sound actions go
     * through write-settings then storage permission; share, info, download, cancel, play, pause,
     * stop, rewind and cache delete act on the row's item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 means the item carries no row position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 check write-settings first; without it the system settings screen is
            // offered and the flow resumes in onActivityResult.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            // Share uses the same description as the options-menu share; a missing playlist or
            // item shows an error toast instead.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(position);
                        if (shareItem != null) {
                            String str = describeItem(shareItem);
                            if (str.length() == 0) {
                                str = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, str);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Info sets pendingItem and shows dialog 3, whose preparation starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            // 11 downloads and plays when done, 12 only downloads; live streams and items that
            // can't be cached are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.meldetec.doaqunutoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meldetec.doaqunutoffline.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.meldetec.doaqunutoffline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.meldetec.doaqunutoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meldetec.doaqunutoffline.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.meldetec.doaqunutoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(position);
                    if (cancelItem != null) {
                        AudioCacheService service = cacheService;
                        String fromUri = cancelItem.uri;
                        if (service.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status status = service.cache.getStatus(fromUri);
                            // Only a download already in progress is cancelled, through a CANCEL
                            // intent to FileDownloader.
                            if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.meldetec.doaqunutoffline.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.meldetec.doaqunutoffline.extra.FROM_URI", fromUri);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
                playTrack(position);
                break;
            case 15:
                playTrack(position);
                break;
            // Pause and stop act only when the row is the service's current track of this same
            // playlist.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setLoopTrack(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setLoopTrack(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind seeks to 0 for the track playing now, and resets the cache's saved position
            // for that uri when the cache service is present. Another row only resets the saved
            // position, which needs the cache service.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setLoopTrack(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getItemUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete removes the cached copy directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(position);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(deleteItem.uri);
                        } else {
                            Intent intent = new Intent("com.meldetec.doaqunutoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meldetec.doaqunutoffline.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores track info, refresh state and the title so onCreate can restore them; every key here
     * must match the one onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is captured only while the dialog shows; otherwise the stored field
        // value is kept.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        // Null track fields are stored as null and read back as null.
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Handles the transport, shuffle and repeat buttons. Playback commands go through service
     * intents; prev and next move the selection locally when the service isn't playing this
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts from its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index may be -1 here; the service receives it as is.
                    intent.putExtra("com.meldetec.doaqunutoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.meldetec.doaqunutoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With this playlist playing, the service moves the track; otherwise only the
                // highlighted row moves and nothing plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * False for a null URL and for the URL that last failed; true otherwise.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service exists and the file at its local path for the uri is on
     * storage.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getLocalPath(uri)).exists();
    }

    /**
     * Fills the track fields for a stream: the song title is appended to the item title and a
     * five-line stream summary is built. Without stream data, or with the shared empty instance,
     * only title and description are kept; artist, album and year are always blanked.
     */
    private void fillTrackInfo(AudioItem item, TrackData trackData) {
        // TrackData.empty() is compared by identity, so only that shared instance counts as no
        // data.
        if (trackData != null && trackData != TrackData.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
            if (trackData.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + trackData.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // Lines: online or offline (non-zero status means online), current and unique
            // listeners, peak, maximum and bitrate.
            trackShoutcast = new StringBuilder()
                    .append(trackData.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, trackData.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, trackData.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, trackData.bitrate)).toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Stream info carries no tags, so these sections are hidden.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called by the stream task's listener: ends the fetch, then on the handler's thread swaps the
     * spinner for the info dialog filled by fillTrackInfo.
     */
    void showTrackInfo(final AudioItem item, final TrackData trackData) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * What the fetch callbacks do before showDialog(2): the fetch is over, so the task and the
     * pending item are dropped, and the dialog opens scrolled to the top.
     */
    void prepareTrackDialog() {
        infoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Refills the open track dialog from the track fields: showDialog on the showing dialog runs
     * onPrepareDialog(2) on it again. A closed dialog is left closed.
     */
    void updateTrackDisplay() {
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(2);
        }
    }

    /**
     * Looks up the current-time view once and caches it; nothing is shown if the layout lacks it.
     */
    private void setCurrentTime(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private void setTotalTime(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * Selects the row, then, if the adapter has an item there and a service exists, hands the
     * playlist to the service and sends a play intent for that index. If the service is no longer
     * bound, the same intent is used to bind again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter's playlist, which may be a different object than
        // this.playlist when the service's instance was adopted.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.errorCount = 0;
            audioService.setLoopTrack(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meldetec.doaqunutoffline.extra.TRACK_INDEX", position);
            startService(intent);

            this.trackTitleView = null;

            // Binding with the play intent restores the connection after a disconnect; when
            // already bound the seek bar is refreshed at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * One Toast is reused so a new message replaces the text instead of queuing another toast.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on which; the cancel listener
     * covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50, answered in onActivityResult; cancel,
     * other buttons or dismissal drop the request.
     */
    private void requestSettingsPermission(final int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio160666.this.pendingRequestCode = -1;
                        Audio160666.this.pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the settings page for this app directly.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.meldetec.doaqunutoffline"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio160666.this.pendingRequestCode = -1;
                        Audio160666.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio160666.this.pendingRequestCode = -1;
                Audio160666.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 set the matching sound type for the pending item when the first permission was
     * granted; other codes go to the base class. An empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, granted or not, so a stale request can't be replayed.
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Names the three RingtoneManager types for messages; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Sets the item at index as ringtone, notification or alarm sound through SetRingtoneService,
     * after checking mounted storage, a valid index, that it isn't a live stream and, for
     * ringtones only, telephony. Each failed check shows its own toast.
     */
    private void setAsSound(int index, int soundType) {
        // Read-only storage is not accepted; only the mounted state is.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                    // The service gets the item, the playlist folder for locating assets and the
                    // sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.meldetec.doaqunutoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.meldetec.doaqunutoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.meldetec.doaqunutoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text as statusText before touching the view, so the status is kept even without
     * a title view.
     */
    private void setTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The scroll position
     * comes from listIndex as stored by savePosition; getPreferences(MODE_PRIVATE) opens the same
     * private file.
     */
    private void refreshList() {
        // After swapping the adapter's playlist, the stored list position is restored; when
        // autoPlay is set and a service exists, the first track may start.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Defaults to row 0 when nothing was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // autoPlay is cleared after this check whether or not playback started.
            if (autoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: track 0 plays when the service is stopped, or paused
                // on a different playlist. Example: paused on this same playlist starts nothing.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    /**
     * True only with a service and a playlist the service reports as the same.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * Shows the spinner in the refresh action; before the menu exists the request is remembered
     * and replayed by onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the spinner and clears any remembered request, so a later menu creation won't show
     * it.
     */
    void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it removes the pending blink
     * and leaves the time visible.
     */
    private void stopBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            Blinker blinker = timeBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second call from posting a second blink.
     */
    private void startBlinking() {
        if (timeBlinker != null) {
            Blinker blinker = timeBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Zeroes bar and time text; the bar is looked up if missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-reads the seek bar, then for a service playing this playlist enables it, sets its range,
     * position and times, starts the one-second poll while playing, attaches the seek listener and
     * syncs the buttons. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        // Looked up every time, since onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar only accepts input when the service is playing this screen's playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // After onStop the title view is null, so the service's now-playing text
                    // becomes the title again.
                    if (trackTitleView == null) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Restarts the poll for a service that is playing right now.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is the one playing; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Syncs play and pause with whether the service plays now.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on storage and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads playlist, services and views through it.
         */
        Audio160666 activity;

        /**
         * Runs off the UI thread and returns whether any cache entry changed. With a service,
         * entries are checked against files, queued downloads start, and statuses follow the
         * player; without one, only downloaded flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as available for checking existing files.
                boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean canDownload = DownloadPolicy.canDownload();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThis) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }
                    int count = activity.playlist.getCount();
                    // isCancelled is checked on each item so onStop's cancel stops the loop
                    // quickly.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent;
                            // URIs are normalized and compared ignoring case. Example: two
                            // spellings differing only in letter case count as the current item.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            // Only items the cache already knows are corrected; unknown uris are
                            // left alone.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when storage is unavailable or the
                                // file is gone.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading only when DownloadPolicy allows
                                // it and the item can be cached and isn't a live stream.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on an item that isn't the
                                    // service's current one of this playlist becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only downloaded flags are checked against the files.
                    int count = activity.playlist.getCount();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed to Boolean and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
