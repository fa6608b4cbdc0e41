/*
 * Set as the listener of the service's map. Each status change is broadcast first, then passed to
 * service.listener, which is read at every call so that a client can set or clear it at any time.
 */
package nl.evdabex.apps;

/**
 * The listener of the service's map: broadcasts each status change and passes it on to the
 * client's listener, when one is set.
 */
public class ServiceCacheCallback implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheCallback(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
        if(service.listener != null) {
            service.listener.onStatusChanged(uri, status);
        }
    }
}
