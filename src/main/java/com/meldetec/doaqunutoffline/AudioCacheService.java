/*
 * Runs an Android service that owns the in-memory audio cache map and keeps it in step with three
 * worker services: a file downloader, a cache saver and a cache loader. Requests come in two ways:
 * as start intents, or as direct calls from bound clients. The service hands each job to a worker
 * with startService, and the worker's result broadcasts come back through three receivers
 * registered in onCreate. Each receiver updates item status in the map and re-broadcasts a
 * matching AudioCache event. Save and load runs are tracked by file name, so only the result for
 * the current name is acted on, and a load of a file that is being saved waits for the save to
 * end.
 */
package com.meldetec.doaqunutoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The service is itself an AudioCache, so a bound client can call cache methods on it directly.
 * Each such method forwards to the cache field and returns a neutral value once onDestroy has set
 * that field to null.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onCreate checks
     * for null so it never registers twice, and onDestroy unregisters the receiver and then clears
     * the field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Optional second target for status changes, next to the STATUS_CHANGE broadcast. It may be
     * null, and both map listeners check it on every change.
     */
    private AudioCache.StatusListener listener;

    /**
     * Name of the last file whose load result was accepted. onDestroy saves the map back to this
     * name, and while it is still empty no save happens at destroy.
     */
    String loadedFileName = "";
    // A load that is started again once the running save has finished
    String pendingLoadFileName = "";

    /**
     * The map is replaced as a whole when a load finishes and is set to null in onDestroy, which
     * is why every use of it is null-checked.
     */
    AudioCache cache = new AudioCacheMap();
    /**
     * Name of the save in flight, or empty when idle. A saver result whose name differs is
     * ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty when idle. A loader result whose name differs is
     * ignored.
     */
    private String loadingFileName;
    private boolean saving;
    private boolean loading;

    private final Handler handler = new Handler();

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true tells Android to call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        // Makes sure there is a map of its own before the listener is attached, even if the field
        // was left null or set to the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change in the map goes out as a STATUS_CHANGE broadcast first and then to
        // the listener, if one is set. The same wiring is attached again when a load replaces the
        // map.
        cache.setStatusListener(new AudioCache.StatusListener() {
            @Override
            public void onStatusChanged(String url, CacheItem.Status status) {
                broadcastStatusChange(url, status);
                if (listener != null)
                    listener.onStatusChanged(url, status);
            }
        });

        // These are the downloader's four outcomes: progress, done, cancelled and error. All of
        // them are handled by FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.doaqunutoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.meldetec.doaqunutoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.meldetec.doaqunutoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.doaqunutoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.doaqunutoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.meldetec.doaqunutoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.meldetec.doaqunutoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save state starts idle, so the first startSave of any name goes ahead.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.doaqunutoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.meldetec.doaqunutoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.doaqunutoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Load state starts idle, so the first startLoad of any name goes ahead.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 on, the receivers are registered as not exported, so broadcasts from other
        // apps don't reach them. Older versions lack the flag and use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first. After that, no worker result can change state while
        // the service shuts down.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Clearing savingFileName just above means the name check in startSave can't skip this
        // save. If no load ever finished, the name is empty and nothing happens. This must run
        // before the cache is set to null, because startSave needs the map to parcel it. The
        // saver's result is not handled here, since its receiver is already gone.
        startSave(loadedFileName);

        // Detaches the listener so the old map no longer calls back into this service.
        if (cache != null)
            cache.setStatusListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one job. START only brings the service up, and SET_ITEM does nothing
        // here.
        String action = intent.getAction();

        if (action.equals("com.meldetec.doaqunutoffline.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.meldetec.doaqunutoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FILENAME");
            // A missing or empty name falls back to the default cache file name. LOAD_CACHE uses
            // the same fallback, so both act on one file unless a name is given.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.meldetec.doaqunutoffline_cache.dat";
            startSave(fileName);
        } else if (action.equals("com.meldetec.doaqunutoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.meldetec.doaqunutoffline_cache.dat";
            startLoad(fileName);
        } else if (action.equals("com.meldetec.doaqunutoffline.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.meldetec.doaqunutoffline.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI extra arrives as null, and download then returns false without
            // doing anything.
            download(intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.meldetec.doaqunutoffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.meldetec.doaqunutoffline.extra.AUTOPLAY", false));
        } else if (action.equals("com.meldetec.doaqunutoffline.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FROM_URI"));
        }

        // If the system kills the service, it is not recreated just to receive a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the item is already on disk or a download was started, and false
     * otherwise. With overwrite false, an item marked downloaded whose file still exists is only
     * announced, not fetched again.
     */
    public boolean download(final String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String toPath = cache.getLocalPath(fromUri);
                File file = new File(toPath);
                // An item marked downloaded whose file is gone falls through and is downloaded
                // again, as long as the network is available.
                if (file.exists()) {
                    // The cached copy is marked READY, and ALREADY_IN_CACHE carries its path and
                    // the autoplay flag back to listeners.
                    cache.setStatus(fromUri, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.meldetec.doaqunutoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.meldetec.doaqunutoffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.meldetec.doaqunutoffline.extra.TO_PATH", toPath);
                    intent.putExtra("com.meldetec.doaqunutoffline.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);

                    return true;
                }
            }

            // Without a network, the method returns false and the item's status stays as it was.
            if (NetworkChecker.isAvailable()) {
                // QUEUED is set before the worker starts. The downloader's DOWNLOADING broadcast
                // then moves the item on.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                File dir = new File(cache.getCacheFolder());
                // The result of mkdirs is not checked, and a folder that already exists is left as
                // it is.
                dir.mkdirs();

                // The new path is stored in the map before the worker starts. TO_PATH is read back
                // from the map, so it matches what getLocalPath returns later.
                String toPath = cache.generateLocalPath(fromUri);
                cache.setLocalPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.meldetec.doaqunutoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.meldetec.doaqunutoffline.extra.TO_PATH", cache.getLocalPath(fromUri));
                intent.putExtra("com.meldetec.doaqunutoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.meldetec.doaqunutoffline.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.meldetec.doaqunutoffline.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.meldetec.doaqunutoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);

                return true;
            }
        }
        // False covers a null cache, a null or empty URI, and no network.
        return false;
    }

    /**
     * Works only for an item marked downloaded, and only while NetworkChecker reports a network.
     * Otherwise it returns false. It returns true even when the stored path is empty and nothing
     * was done.
     */
    public boolean deleteCache(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()) {
            if (cache.isDownloaded(fromUri)) {
                final String toPath = cache.getLocalPath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file.exists()) {
                        // Deletion runs in FileDeleter, and the outcome arrives later through this
                        // callback. On success the flag is cleared and DELETED is broadcast. On
                        // failure an ERROR broadcast carries the path in the message.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, toPath);
                                    broadcastError(fromUri, message);
                                }
                            }
                        });
                        deleter.execute(toPath);
                    } else {
                        // If the file is already gone, only the entry is reset to not downloaded
                        // and READY, and no DELETED broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }


    /**
     * Turns downloader results into map status changes and AudioCache broadcasts. Each branch
     * drops results for URIs that are not in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meldetec.doaqunutoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FROM_URI");
                // A result for a URI that is not in the map is ignored. For example, a download
                // started before a load replaced the map has its result dropped.
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // This chain is separate from the DOWNLOADING check above. Because each action matches
            // at most one branch, the outcome is the same either way.
            if ("com.meldetec.doaqunutoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.TO_PATH");
                    // The item is marked downloaded and gets DOWNLOADED status. The autoplay flag
                    // the downloader echoes back is passed on to listeners.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.meldetec.doaqunutoffline.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.meldetec.doaqunutoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // Cancellation only changes the status. No event of its own is broadcast here.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.meldetec.doaqunutoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.ERROR_MESSAGE");
                    // When the downloader supplies a message, the ERROR broadcast carries it along
                    // with the URI. Otherwise broadcastError() sends one with no message and an
                    // empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.meldetec.doaqunutoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.meldetec.doaqunutoffline.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.meldetec.doaqunutoffline.extra.FILE", fromUri);
                        sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Each broadcast helper sends an implicit intent in the default category, using the same extra
     * keys the worker broadcasts use.
     */
    void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.doaqunutoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.doaqunutoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.TO_PATH", toPath);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.doaqunutoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    void broadcastStatusChange(final String url, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.doaqunutoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver has to turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra("com.meldetec.doaqunutoffline.extra.STATUS", status.name());
        intent.putExtra("com.meldetec.doaqunutoffline.extra.FILE", url);
        sendBroadcast(intent);
    }

    void broadcastError(final String fromUri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.doaqunutoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Sent when no file or message is known: FILE is empty and there is no ERROR_MESSAGE extra.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.doaqunutoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * These delegating methods return false, NONE, an empty string or CacheItem.empty() when the
     * cache is null, and the setters do nothing then.
     */
    @Override
    public boolean isDownloaded(String url) {
        return cache != null && cache.isDownloaded(url);
    }

    @Override
    public boolean contains(String url) {
        return cache != null && cache.contains(url);
    }

    @Override
    public CacheItem.Status getStatus(String url) {
        return (cache != null) ? cache.getStatus(url) : CacheItem.Status.NONE;
    }

    @Override
    public String generateLocalPath(String url) {
        return cache != null ? cache.generateLocalPath(url) : "";
    }

    @Override
    public String getLocalPath(String url) {
        return cache != null ? cache.getLocalPath(url) : "";
    }

    @Override
    public String getFileName(String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    @Override
    public CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(fromUri, downloaded);
    }

    @Override
    public String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    @Override
    public void setLocalPath(String fromUri, String toPath) {
        if (cache != null)
            cache.setLocalPath(fromUri, toPath);
    }

    @Override
    public void setDownloadId(String fromUri, int downloadID) {
        if (cache != null)
            cache.setDownloadId(fromUri, downloadID);
    }

    @Override
    public void setDownloadIdAndStatus(String fromUrl, int downloadID, CacheItem.Status status) {
        if (cache != null)
            cache.setDownloadIdAndStatus(fromUrl, downloadID, status);
    }

    @Override
    public void setPosition(String url, int position) {
        if (cache != null)
            cache.setPosition(url, position);
    }

    /**
     * All three saver outcomes end the current save the same way: they reset the save state and
     * then start any load that was waiting for it. Only the event each one broadcasts differs.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meldetec.doaqunutoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FILENAME");
                // A result for a name other than the current save is stale and is ignored. For
                // example, a SAVED for "a.dat" that arrives after savingFileName was reset to ""
                // changes nothing.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFileName = "";

                    // The save state is cleared first, so startLoad doesn't park the name again.
                    // For example, a load of "a.dat" that waited on the save of "a.dat" starts
                    // here, and the pending name is then emptied.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.meldetec.doaqunutoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.meldetec.doaqunutoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, when the cache is null, or when the same name is
     * already being saved. A save of a different name replaces the tracked name. After that, the
     * earlier save's result no longer matches and is ignored.
     */
    void startSave(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map goes to the saver as a parcelable extra, so the cache must be an
            // AudioCacheMap here or the cast fails.
            intent.putExtra("com.meldetec.doaqunutoffline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.meldetec.doaqunutoffline.extra.FILENAME", fileName);

            // The state is set before startService, so a startLoad of this name made from now on
            // is parked as pending.
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.doaqunutoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Handles loader results. A LOADED result for the current name replaces the whole map with the
     * one the loader sent back.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meldetec.doaqunutoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FILENAME");
                // Only the current load's result counts. A result for an earlier or unknown name
                // is dropped.
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The loaded map takes the place of the old one, along with any changes made
                    // since. The old map keeps its listener but is no longer referenced by this
                    // service.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.meldetec.doaqunutoffline.extra.AUDIO_CACHE");
                    if (filename.equals(pendingLoadFileName))
                        pendingLoadFileName = "";
                    // The new map gets the same listener wiring as in onCreate, so status changes
                    // keep being broadcast and forwarded.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String url, CacheItem.Status status) {
                            broadcastStatusChange(url, status);
                            if (listener != null)
                                listener.onStatusChanged(url, status);
                        }
                    });
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.meldetec.doaqunutoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.meldetec.doaqunutoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.doaqunutoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null cache, or a name already being loaded. A name
     * being saved is parked as the pending load.
     */
    void startLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

        // A load of the file being saved waits as the pending load, so it reads what the save
        // wrote; the saver's result starts it.
        if (saving && fileName.equals(savingFileName)) {
            pendingLoadFileName = fileName;
            return;
        }

        // A load of the name already being loaded is skipped. A different name takes over, and
        // results for the older name are then ignored.
        if (cache != null && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.meldetec.doaqunutoffline.extra.FILENAME", fileName);

            // The state is set before startService so that the loader's LOADED result matches
            // loadingFileName.
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // Clears the pending name once its load has started. For example, a pending "a.dat"
            // started from the saver receiver is cleared here, and then cleared again by that
            // receiver.
            if (fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.doaqunutoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Saver and loader cancellations share this one CANCELLED action, so listeners can only tell
     * them apart by the file name.
     */
    void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.doaqunutoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
}
