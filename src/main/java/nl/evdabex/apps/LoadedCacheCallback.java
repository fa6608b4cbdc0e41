/*
 * Behaves exactly like ServiceCacheCallback, taking the service from the receiver's service field.
 */
package nl.evdabex.apps;

/**
 * The listener of a map loaded from a file, reaching the service through the loader's receiver.
 */
public class LoadedCacheCallback extends ServiceCacheCallback {

    public LoadedCacheCallback(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
