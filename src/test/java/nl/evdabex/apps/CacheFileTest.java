/*
 * Each test builds fresh hosts over the same Robolectric file directory, so a file saved by one
 * host is what a later host loads. Two entries with different statuses make a round trip visible.
 * The results helper reduces broadcasts to the result action plus filename, so both order and file
 * can be compared in one list.
 */
package nl.evdabex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saves, loads and switches cache files through AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    private static final String A = "http://host/a.mp3";
    private static final String B = "http://host/b.mp3";

    private static File file(String name) {
        // This is where openFileInput and openFileOutput keep a file of that name, the same place
        // the loader and saver use.
        return RuntimeEnvironment.getApplication().getFileStreamPath(name);
    }

    private static List<String> results(List<Intent> broadcasts) {
        List<String> results = new ArrayList<>();
        for(Intent broadcast : broadcasts) {
            if(AudioCacheHost.RESULTS.contains(broadcast.getAction())) {
                // A result broadcast without a filename extra shows as null, as the ERROR of a
                // failed load does below.
                results.add(broadcast.getAction().replace("nl.evdabex.apps.AudioCache.broadcast.", "") + " " + broadcast.getStringExtra(AudioCacheService.EXTRA_FILENAME));
            }
        }
        return results;
    }

    private static AudioCacheHost hostWithTwoEntries() {
        AudioCacheHost host = new AudioCacheHost();
        host.service.setItemPath(A, "/data/a.mp3");
        host.service.setItemFlag(A, true);
        // A gets a path, the completed flag and DOWNLOADED, so it counts as cached. B gets only
        // ERROR and keeps the empty default path.
        host.service.setItemState(A, 100, CacheStatus.DOWNLOADED);
        host.service.setStatus(B, CacheStatus.ERROR);
        return host;
    }

    @Test
    public void saveWritesTheFile() throws Exception {
        assertEquals(Arrays.asList("SAVED a.dat"), results(hostWithTwoEntries().send("SAVE_CACHE", "a.dat")));
        assertTrue(file("a.dat").length() > 0);
    }

    @Test
    public void loadReadsASavedFile() throws Exception {
        // The first host only writes the file. The second starts empty and must get both entries
        // from it.
        hostWithTwoEntries().send("SAVE_CACHE", "a.dat");
        AudioCacheHost host = new AudioCacheHost();
        assertEquals(Arrays.asList("LOADED a.dat"), results(host.send("LOAD_CACHE", "a.dat")));
        assertTrue(host.service.isCached(A));
        assertEquals("/data/a.mp3", host.service.getFilePath(A));
        assertEquals(CacheStatus.DOWNLOADED, host.service.getStatus(A));
        assertEquals(CacheStatus.ERROR, host.service.getStatus(B));

        host.service.setStatus(B, CacheStatus.QUEUED);
        // The loaded map must still broadcast changes, because its listener does not travel with
        // it through the Parcel and has to be set on the map received.
        Intent change = host.runUntil(Arrays.<String>asList()).get(0);
        assertEquals(AudioCacheService.ACTION_STATUS_CHANGE, change.getAction());
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));

        Files.write(file("bad.dat").toPath(), "not a map".getBytes());
        // A file that is not a serialized map ends in ERROR, and the map already loaded stays in
        // place, as the next check shows.
        assertEquals(Arrays.asList("ERROR null"), results(host.send("LOAD_CACHE", "bad.dat")));
        assertTrue(host.service.isCached(A));
    }

    @Test
    public void requestLoadSavesTheLoadedFileFirst() throws Exception {
        AudioCacheHost host = new AudioCacheHost();
        host.send("LOAD_CACHE", "a.dat");
        host.service.setStatus(A, CacheStatus.READY);

        // Loading another file while one is loaded is expected to save the first file, then load
        // the second. Afterwards the entries of the first are gone.
        host.bind().requestLoad("b.dat");
        assertEquals(Arrays.asList("SAVED a.dat", "LOADED b.dat"), results(host.runUntil(Arrays.asList(AudioCacheService.ACTION_LOADED))));
        assertFalse(host.service.containsItem(A));
    }

    @Test
    public void stopSavesTheLoadedFileBack() throws Exception {
        AudioCacheHost host = new AudioCacheHost();
        host.send("LOAD_CACHE", "a.dat");
        host.service.setItemPath(A, "/data/a.mp3");
        host.service.setStatus(A, CacheStatus.READY);
        host.destroy();
        // After destroy the service's entries are expected to be gone, and the next host's load
        // shows they were written to a.dat.
        assertEquals(CacheStatus.NONE, host.service.getStatus(A));
        assertEquals("", host.service.getFilePath(A));

        AudioCacheHost next = new AudioCacheHost();
        next.send("LOAD_CACHE", "a.dat");
        assertEquals(CacheStatus.READY, next.service.getStatus(A));
        assertEquals("/data/a.mp3", next.service.getFilePath(A));
    }
}
