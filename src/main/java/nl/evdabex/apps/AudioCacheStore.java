/*
 * Lets a client query and change per-uri entries without seeing how they are kept. In
 * AudioCacheMap, getters answer for any uri, only setters create entries, and status changes go to
 * the one listener.
 */
package nl.evdabex.apps;

/**
 * The audio cache as its clients see it: one entry per uri.
 */
public interface AudioCacheStore {

    boolean containsItem(String uri);

    String generateFilePath(String uri);

    String getItemName(String uri);

    String getCacheDirectory();

    String getFilePath(String uri);

    boolean isCached(String uri);

    void setItemPath(String uri, String path);

    CacheItem getItem(String uri);

    CacheStatus getStatus(String uri);

    void setItemFlag(String uri, boolean completed);

    void setProgress(String uri, int percentage);

    void setStatus(String uri, CacheStatus status);

    void setItemState(String uri, int percentage, CacheStatus status);

    void setListener(CacheListener listener);
}
