package com.meldetec.doaqunutoffline;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * AudioCache held in memory as a map from url to CacheItem. Downloads go to one folder on external
 * storage, an absolute path worked out without a Context, so the map can travel in a Parcel and be
 * rebuilt from a file by a service that has no cache of its own. The status listener is not
 * parcelled or saved.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Android/data/<package>/cache on external storage, the app's own external cache folder
    private static final String DEFAULT_SUBFOLDER = "Android/data/com.meldetec.doaqunutoffline/cache/audio";

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final String cacheFolder;
    // Called outside the lock, on the thread that changed the status
    private volatile StatusListener listener;

    public AudioCacheMap() {
        cacheFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DEFAULT_SUBFOLDER;
    }

    protected AudioCacheMap(Parcel in) {
        cacheFolder = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            item.url = in.readString();
            item.localPath = in.readString();
            item.downloaded = in.readInt() != 0;
            item.status = CacheItem.Status.valueOf(in.readString());
            item.downloadId = in.readInt();
            item.position = in.readInt();
            items.put(item.url, item);
        }
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cacheFolder);
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.url);
            dest.writeString(item.localPath);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.downloadId);
            dest.writeInt(item.position);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Writes the items in the file format AudioCacheSaver saves and read() takes back: a count,
     * then each item's fields. The folder is not written; a loaded map uses the default one.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.localPath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.downloadId);
            out.writeInt(item.position);
        }
    }

    /**
     * Throws IOException (EOFException for a cut-off file) or IllegalArgumentException (unknown
     * status name) for a file not written by write().
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        if (count < 0)
            throw new IOException("Bad item count " + count);
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            item.url = in.readUTF();
            item.localPath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloadId = in.readInt();
            item.position = in.readInt();
            map.items.put(item.url, item);
        }
        return map;
    }

    /**
     * The item for url, added first when missing. Null for a null url, which is never stored.
     */
    private CacheItem itemFor(String url) {
        if (url == null)
            return null;
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public String generateLocalPath(String url) {
        return cacheFolder + "/" + getFileName(url);
    }

    @Override
    public synchronized String getLocalPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.localPath : "";
    }

    /**
     * The last path segment of the url with characters unsafe in a file name replaced, behind the
     * url's hash so that equal segments of different urls get different names.
     */
    @Override
    public String getFileName(String url) {
        String name = url != null ? url : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end)
            end = fragment;
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100)
            name = name.substring(name.length() - 100);
        if (name.length() == 0)
            name = "audio";
        return String.format(Locale.US, "%08x_%s", url != null ? url.hashCode() : 0, name);
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setDownloaded(String url, boolean downloaded) {
        CacheItem item = itemFor(url);
        if (item != null)
            item.downloaded = downloaded;
    }

    @Override
    public String getCacheFolder() {
        return cacheFolder;
    }

    /**
     * The listener hears only a status that differs from the stored one.
     */
    @Override
    public void setStatus(String url, CacheItem.Status status) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = itemFor(url);
            if (item != null && item.status != status) {
                item.status = status;
                changed = true;
            }
        }
        StatusListener listener = this.listener;
        if (changed && listener != null)
            listener.onStatusChanged(url, status);
    }

    @Override
    public synchronized void setLocalPath(String url, String localPath) {
        CacheItem item = itemFor(url);
        if (item != null)
            item.localPath = localPath != null ? localPath : "";
    }

    @Override
    public synchronized void setDownloadId(String url, int downloadId) {
        CacheItem item = itemFor(url);
        if (item != null)
            item.downloadId = downloadId;
    }

    @Override
    public void setDownloadIdAndStatus(String url, int downloadId, CacheItem.Status status) {
        setDownloadId(url, downloadId);
        setStatus(url, status);
    }

    @Override
    public synchronized void setPosition(String url, int position) {
        CacheItem item = itemFor(url);
        if (item != null)
            item.position = position;
    }
}
