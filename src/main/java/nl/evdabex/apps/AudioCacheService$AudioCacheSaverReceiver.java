/*
 * Receives the cache saver's result broadcasts and, only for the file in service.savingFile,
 * reports the outcome to the UI and clears saving and savingFile. Saved, cancelled and error
 * outcomes all then start any load that requestLoad deferred behind this save, so switching cache
 * files goes ahead even when the save fails.
 */
package nl.evdabex.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("nl.evdabex.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filePath != null && filePath.equals(service.savingFile)) {
                service.broadcastSaved(filePath);
                service.saving = false;
                service.savingFile = "";
                // loadCacheFile returns early when cache is null or the file is already loading;
                // clearing pendingLoadFile afterwards consumes the deferred request in those cases
                // too.
                if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCacheFile(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        } else if("nl.evdabex.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filePath != null && filePath.equals(service.savingFile)) {
                // Uses the same UI broadcast as a cancelled load, so UI receivers can tell the two
                // apart only by the file name.
                service.broadcastCancelled(filePath);
                service.saving = false;
                service.savingFile = "";
                if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCacheFile(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        } else if("nl.evdabex.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filePath != null && filePath.equals(service.savingFile)) {
                // Unlike saved and cancelled, the error broadcast reaches the UI with an empty
                // file name.
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCacheFile(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        }
    }
}
