/*
 * Works through the object a bound client gets, with no helper services started. Setters on
 * unknown uris create entries, and each real status change must reach both the client listener and
 * a STATUS_CHANGE broadcast, in the same order. The test then checks the defaults an unknown uri
 * reports without being added.
 */
package nl.evdabex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheStoreTest {

    @Test
    public void boundClientReadsAndChangesEntries() throws Exception {
        AudioCacheHost host = new AudioCacheHost();
        AudioCacheService store = host.bind();
        List<String> heard = new ArrayList<>();
        store.setListener((uri, status) -> heard.add(uri + " " + status));

        store.setStatus("http://host/a.mp3", CacheStatus.READY);
        store.setItemPath("http://host/b.mp3", "/data/b.mp3");
        store.setItemFlag("http://host/b.mp3", true);
        store.setItemState("http://host/b.mp3", 100, CacheStatus.DOWNLOADED);
        // Repeating DOWNLOADED must cause neither a callback nor a broadcast. The path and flag
        // setters cause none either, which is why the list holds one change per uri.
        store.setStatus("http://host/b.mp3", CacheStatus.DOWNLOADED);

        List<String> broadcast = new ArrayList<>();
        // An empty result list makes runUntil take one pass and return every broadcast so far, and
        // each of them must be a status change.
        for(Intent intent : host.runUntil(Arrays.<String>asList())) {
            assertEquals(AudioCacheService.ACTION_STATUS_CHANGE, intent.getAction());
            broadcast.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " " + intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        }
        List<String> changes = Arrays.asList("http://host/a.mp3 READY", "http://host/b.mp3 DOWNLOADED");
        assertEquals(changes, heard);
        assertEquals(changes, broadcast);

        assertEquals(CacheStatus.READY, store.getStatus("http://host/a.mp3"));
        // Entry a has a status but neither a path nor the completed flag, so it does not count as
        // cached.
        assertFalse(store.isCached("http://host/a.mp3"));
        assertTrue(store.isCached("http://host/b.mp3"));
        assertEquals("/data/b.mp3", store.getFilePath("http://host/b.mp3"));
        assertEquals(100, store.getItem("http://host/b.mp3").getProgress());

        assertFalse(store.containsItem("http://host/c.mp3"));
        assertEquals(CacheStatus.NONE, store.getStatus("http://host/c.mp3"));
        // The path of an unknown uri is the empty default, not null.
        assertEquals("", store.getFilePath("http://host/c.mp3"));
        assertEquals(CacheStatus.NONE, store.getItem("http://host/c.mp3").getStatus());
        assertFalse(store.isCached("http://host/c.mp3"));
    }
}
