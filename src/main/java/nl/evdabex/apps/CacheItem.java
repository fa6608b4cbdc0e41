/*
 * A Serializable record whose package-private fields AudioCacheMap writes directly, while clients
 * read them through the getters. A new item has an empty path, progress 0 and status NONE, and is
 * not completed.
 */
package nl.evdabex.apps;

import java.io.Serializable;

/**
 * One uri's entry in the cache: where its file is, whether the file is complete, the download
 * progress and the status.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    String filePath = "";
    boolean completed = false;
    int progress = 0;
    CacheStatus status = CacheStatus.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getProgress() {
        return progress;
    }

    public CacheStatus getStatus() {
        return status;
    }
}
