/*
 * Receives the cache loader's result broadcasts and applies them to the owning service's shared
 * load state. A broadcast is acted on only when its file path equals service.loadingFile, so a
 * result for a file the service is no longer waiting on is dropped. On success the parcelled map
 * replaces service.cache and becomes the file to save back later. On every handled outcome the
 * service re-broadcasts to the UI and clears loading and loadingFile, so another load can start.
 */
package nl.evdabex.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("nl.evdabex.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filePath != null && filePath.equals(service.loadingFile)) {
                // Recording the loaded file as pendingSaveFile is what makes requestLoad and
                // onDestroy save this cache back to the same file.
                service.pendingSaveFile = filePath;
                service.cache = (AudioCacheMap)intent.getParcelableExtra("nl.evdabex.apps.extra.AUDIO_CACHE");
                if(filePath.equals(service.pendingLoadFile)) {
                    service.pendingLoadFile = "";
                }
                service.cache.setListener(new LoadedCacheCallback(this));
                service.broadcastLoaded(filePath);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if("nl.evdabex.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filePath != null && filePath.equals(service.loadingFile)) {
                service.broadcastCancelled(filePath);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if("nl.evdabex.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filePath != null && filePath.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
