package com.meldetec.doaqunutoffline;

/**
 * Cache of remote tracks, keyed by url. Setters add an item for a url not yet held.
 */
public interface AudioCache {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    // A null listener removes the current one
    void setStatusListener(StatusListener listener);

    boolean isDownloaded(String url);

    boolean contains(String url);

    // NONE for a url not held
    CacheItem.Status getStatus(String url);

    // Path inside the cache folder a download of the url is written to
    String generateLocalPath(String url);

    // Empty, never null, when no path is stored
    String getLocalPath(String url);

    String getFileName(String url);

    // CacheItem.empty() for a url not held
    CacheItem getItem(String url);

    void setDownloaded(String url, boolean downloaded);

    String getCacheFolder();

    void setStatus(String url, CacheItem.Status status);

    void setLocalPath(String url, String localPath);

    void setDownloadId(String url, int downloadId);

    void setDownloadIdAndStatus(String url, int downloadId, CacheItem.Status status);

    void setPosition(String url, int position);
}
