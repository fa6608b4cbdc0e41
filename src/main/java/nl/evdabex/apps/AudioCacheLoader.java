/*
 * Runs as an IntentService worker: it reads the filename extra, deserializes the HashMap kept in
 * that private file and broadcasts it back wrapped in a new AudioCacheMap. Each request ends in
 * one LOADED or ERROR broadcast that carries the filename, so a receiver can tell which load
 * finished.
 */
package nl.evdabex.apps;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the app's private file of the given name into a new AudioCacheMap, off the main thread. A
 * file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "nl.evdabex.apps.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "nl.evdabex.apps.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent resultIntent = new Intent(BROADCAST_LOADED);
        // A missing file is not an error. A first run loads an empty map and still reports LOADED.
        if(!getFileStreamPath(fileName).exists()) {
            resultIntent.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } else {
            try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
                resultIntent.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // Only the action changes, so an ERROR broadcast carries no map. A file holding
                // something other than a HashMap also lands here, through the ClassCastException.
                resultIntent.setAction(BROADCAST_ERROR);
            }
        }
        // Every broadcast gets the default category and the filename, whichever branch was taken.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(resultIntent);
    }
}
