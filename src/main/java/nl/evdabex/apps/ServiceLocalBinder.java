/*
 * A same-process Binder that holds the service itself, so getService gives a bound client the
 * service object to call directly.
 */
package nl.evdabex.apps;

import android.os.Binder;

/**
 * What a bound client gets from AudioCacheService.onBind: the service itself.
 */
public class ServiceLocalBinder extends Binder {

    private final AudioCacheService service;

    public ServiceLocalBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
