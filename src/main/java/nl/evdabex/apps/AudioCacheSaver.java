/*
 * Runs as an IntentService worker that serializes the items of the AudioCacheMap extra into the
 * private file named by the filename extra. Each request is answered with one SAVED or ERROR
 * broadcast that carries the filename.
 */
package nl.evdabex.apps;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map it is given to the app's private file of the given name, off the main thread.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "nl.evdabex.apps.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "nl.evdabex.apps.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE = "nl.evdabex.apps.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = BROADCAST_SAVED;
        // MODE_PRIVATE replaces whatever the file held before rather than appending to it.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            // Only the HashMap is written, not the AudioCacheMap, which is why AudioCacheLoader
            // casts what it reads straight to a HashMap.
            out.writeObject(map.items);
        } catch (IOException | IllegalArgumentException e) {
            result = BROADCAST_ERROR;
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(resultIntent);
    }
}
