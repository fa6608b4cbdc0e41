/*
 * The lifecycle states of one uri; an unknown uri reports NONE.
 */
package nl.evdabex.apps;

/**
 * The state of one uri in the cache. Broadcasts carry it as its enum name.
 */
public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
