/*
 * Maps the downloader's progress broadcasts onto entries of service.cache, keyed by the source URI
 * in EXTRA_FROM_URI. A broadcast with a missing or empty URI, or for a URI the cache doesn't hold,
 * is ignored, so a download whose entry was dropped by a cache load changes nothing. Each handled
 * broadcast sets the entry's status. Downloading and downloaded are also relayed to the UI with
 * the target path, an error is relayed with the downloader's message when one is present, and
 * cancelled only updates the status.
 */
package nl.evdabex.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("nl.evdabex.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if(fromUri != null && fromUri.length() > 0) {
                if(service.cache.containsItem(fromUri)) {
                    String filePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, filePath);
                }
            }
        }
        if("nl.evdabex.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0) {
                if(service.cache.containsItem(fromUri)) {
                    String filePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The entry is flagged completed before its status changes; deleteCachedFile
                    // clears this same flag when the file turns out to be missing.
                    service.cache.setItemFlag(fromUri, true);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    // The autoplay choice made when the download was requested is passed through
                    // unchanged, defaulting to false when the downloader omits it.
                    boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    service.broadcastDownloaded(fromUri, filePath, autoPlay);
                }
            }
        } else if("nl.evdabex.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0) {
                if(service.cache.containsItem(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            }
        } else if("nl.evdabex.apps.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0) {
                if(service.cache.containsItem(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if(errorMessage != null && errorMessage.length() > 0) {
                        // The downloader's message travels in EXTRA_FILE, the same extra
                        // broadcastError leaves empty, so a UI receiver sees text there only when
                        // a message was given.
                        service.broadcastErrorFile(errorMessage);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
}
