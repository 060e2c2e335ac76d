/*
 * Runs playlist work on a background IntentService worker: it loads a saved playlist from
 * app-private storage, expands the loaded playlist with tracks taken from string-array resources,
 * and writes it back. Each outcome is kept in the status field and persisted to SharedPreferences,
 * then announced by a broadcast carrying the filename, the playlist id or the status name. A
 * successful load or expand replaces the process-wide static playlist that save and expand read,
 * so a load or setLoadedPlaylist must come before either of them. A CANCEL intent is caught in
 * onStartCommand before queuing, and it marks the shared file and builder objects so the work in
 * progress stops.
 */
package com.meldetec.doaqunutoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio160666_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status passed to setStatus. It is volatile because onHandleIntent
     * writes it on the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String ACTION_LOAD = "com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.action.EXPAND";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is small enough that the int arithmetic does not
     * overflow before it is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    public static final String EXTRA_FILENAME = "com.meldetec.doaqunutoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.doaqunutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.meldetec.doaqunutoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.meldetec.doaqunutoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.doaqunutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.doaqunutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.meldetec.doaqunutoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.meldetec.doaqunutoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.doaqunutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_ERROR = "com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.meldetec.doaqunutoffline.Audio160666.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PREFS_FILENAME = "com.meldetec.doaqunutoffline.Audio160666.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives this service instance and is shared with any code in the
     * same process that calls getLoadedPlaylist or setLoadedPlaylist. Load and expand replace it;
     * save and expand read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * The objects of the current load or save and of the current expansion are kept in fields so
     * that onStartCommand and onDestroy, running on the main thread, can mark them cancelled while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.Builder playlistExpander = null;

    /**
     * Set only by a CANCEL intent. Once true it stays true for this service instance, so every
     * later load or expand that this instance handles reports a cancel.
     */
    private volatile boolean cancelled = false;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Audio160666_PlaylistManager() {
        super("Audio160666_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service is torn down, but not while
        // status is SAVING, so a write in progress is left to finish and record SAVED or FAILED
        // itself.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.State.LOADING ||
                        playlistFile.state == Playlist.PlaylistFile.State.SAVING)) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        // Only a builder that is still pending or building is cancelled; a finished one is left
        // alone.
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.Builder.State.PENDING ||
                        playlistExpander.state == Playlist.Builder.State.BUILDING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day. A max age of zero or less turns
                // off the staleness check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so if a CANCEL arrived meanwhile,
                    // a playlist that did load is dropped and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist last set, such as
                        // NOT_FOUND, STALE or ERROR_LOADING, which tells the receiver why nothing
                        // was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only here and on a successful expand, so
                        // a failed load leaves the previous one in place.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    String playlistId = playlist.id;
                    // Resource ids absent from the intent default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not the empty string. A
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // A builder left by an earlier expand, cancelled with it, must not report
                        // this cancel a second time below.
                        playlistExpander = null;
                    } else {
                        boolean ok = true;
                        Resources resources = this.getResources();
                        if (resources == null) {
                            ok = false;
                        } else if (ok) {
                            // The builder goes into the field before any track is added, so a
                            // CANCEL or onDestroy arriving during setTracks or build can reach it
                            // through cancel().
                            playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
                            if (playlistExpander == null) {
                                ok = false;
                            } else if (ok) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.Builder expander = playlistExpander;
                                // The builder takes the id and title from its constructor and
                                // copies the description, author, category and version from the
                                // loaded playlist, so only the tracks come from the resource
                                // arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled during the build wins over any result, so a playlist
                    // that was built despite a late cancel is not published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (cancelled && expandedPlaylist == null) {
                        // Cancelled before building began: CANCELLED_EXPANDING was reported above.
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast. savePlaylist then moves the
                        // status to SAVING and then to SAVED or ERROR_SAVING, so the persisted
                        // status after an expand-and-save is the outcome of the save.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no loaded playlist or no filename, savePlaylist reports ERROR_SAVING and
                // sends an error broadcast instead of writing.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread before queuing the intent, so a
        // CANCEL takes effect at once rather than waiting behind the intent being handled. The
        // CANCEL still reaches the queue through super and does nothing there.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status so that callers outside the service can query it without binding.
     * It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

        PlaylistStatus status = DEFAULT_STATUS;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null &&
                settings.contains(PREFS_STATUS)) {
            String statusName = settings.getString(PREFS_STATUS, DEFAULT_STATUS.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Each of these helpers reads the persisted status, not the status field, so it reflects the
     * most recent setStatus of any instance, including one that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when the file loaded, was neither cancelled nor failed, and is
     * fresh. Otherwise it returns null with the reason left in status, except for a cancel, which
     * changes no status and is reported by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        boolean ok = true;
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            ok = false;
        } else {
            try {
                // The clock is read before load, so the age is measured from when loading started.
                long date = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled()) {
                    ok = false;
                } else if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    ok = false;
                }
                if (ok) {
                    // A timestamp in the future also counts as stale
                    long ageMillis = date - playlistFile.savedAtMillis;
                    // Example: with the default max age of 86,400,000 ms, a file saved 86,400,001
                    // ms before loading began is STALE, while one saved exactly 86,400,000 ms
                    // before is still fresh.
                    if (maxAgeMillis > 0 &&
                            (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        ok = false;
                    }
                }
                if (ok) {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to filename and always finishes with a status of SAVED or ERROR_SAVING
     * plus the matching broadcast. Invalid input skips the write entirely.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            ok = false;
        }
        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets a later cancel or onDestroy see the file object of this
            // save instead of the one from an earlier load.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                ok = false;
            }
            if (ok) {
                playlistFile.state = Playlist.PlaylistFile.State.SAVING;
                try {
                    DataOutputStream out = null;
                    try {
                        // MODE_PRIVATE replaces any existing file of that name in app-private
                        // storage.
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.State.SAVED;
                    } catch (IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        // Rethrown after recording FAILED, so the outer catch sets ok to false and
                        // the error path below runs.
                        throw e;
                    } finally {
                        if (out != null) {
                            // Flushing in finally pushes out buffered bytes even after a
                            // successful write. An IOException from flush or close is also caught
                            // below, and the stream is closed even when flushing fails.
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    ok = false;
                    e.printStackTrace();
                }
            }
        }

        // Every failure ends here with ERROR_SAVING, whether it came from bad input or from an
        // IOException while opening, writing, flushing or closing.
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        }
    }

    /**
     * Updates the in-memory field first, so broadcasts built right afterwards read the new status,
     * then persists it. commit writes synchronously on the worker thread, so readStatus sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());

                editor.commit();
            }
        }
    }

    /**
     * Adds only the identifiers that are not null: load and save errors carry the filename, expand
     * errors carry the playlist id, and the status extra tells which stage failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
