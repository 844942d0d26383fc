/*
 * Gives fixed answers to three cache questions: downloading and deleting are allowed, downloaded
 * files are kept, and queued items are not downloaded again by themselves. Each method returns a
 * constant and reads no state or input.
 */
package com.welvilor.orgdangdut2018;

/**
 * The cache settings this app was generated with.
 */
public final class CachePolicy {

    /**
     * Whether {@link AudioCacheService} may download new files and delete cached ones.
     */
    static boolean isAllowed() {
        return true;
    }

    /**
     * Whether downloaded files are kept; when false the screens clear every downloaded flag.
     */
    static boolean keepCached() {
        return true;
    }

    /**
     * Whether the screens download queued items again by themselves.
     */
    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
