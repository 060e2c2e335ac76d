package com.meldetec.doaqunutoffline;

/**
 * Whether queued tracks may be downloaded now. The app has no setting limiting downloads, so the
 * only condition is a network to download over.
 */
public class DownloadPolicy {
    public static boolean canDownload() {
        return NetworkChecker.isAvailable();
    }
}
