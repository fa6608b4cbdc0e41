/*
 * AudioCacheMap.setStatus calls this only when a uri's status actually differs from before.
 */
package nl.evdabex.apps;

/**
 * Told of each status change of a uri in an AudioCacheStore.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheStatus status);
}
