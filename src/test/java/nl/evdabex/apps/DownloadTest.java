/*
 * Runs a JDK HttpServer on a loopback port the system picks and drives whole downloads through
 * AudioCacheHost, so FileDownloader really connects and writes files. The handler answers by path:
 * two small audio bodies, a 404, an HTML page, and a slow body that ends only when the test stops.
 * Each test sends intents, waits for result broadcasts, then checks both the broadcast order and
 * the files and entries left behind.
 */
package nl.evdabex.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Downloads, cancels and deletes through AudioCacheService, from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final byte[] A = "first audio file".getBytes();
    private static final byte[] B = "second audio file".getBytes();

    private HttpServer server;
    private volatile boolean stopped;
    private AudioCacheHost host;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and uri reads it back, so no test relies on a
        // fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            // Every path other than a.mp3 and b.mp3, including missing.mp3 and slow.mp3, gets the
            // short html body.
            byte[] body = name.equals("/a.mp3") ? A : name.equals("/b.mp3") ? B : "<html></html>".getBytes();
            // Only the .html suffix decides the type, so missing.mp3 is sent as audio/mpeg and can
            // only fail on its 404.
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
            int code = name.equals("/missing.mp3") ? 404 : 200;
            // The slow file declares 100000 bytes but starts with only the short html body, and
            // the loop below makes up the rest.
            exchange.sendResponseHeaders(code, name.equals("/slow.mp3") ? 100000 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                // The slow file trickles in until the test ends.
                for(int sent = body.length; name.equals("/slow.mp3") && sent < 100000 && !stopped; sent += 100) {
                    out.write(new byte[100]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        host = new AudioCacheHost();
    }

    @After
    public void stop() {
        // The flag is volatile because the handler runs on the server's threads. Setting it first
        // lets the slow loop end before the server stops.
        stopped = true;
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + name;
    }

    private List<Intent> download(String uri, boolean overwrite) throws Exception {
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite);
        // Autoplay is always set so that tests can see it come back in DOWNLOADED.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
        return host.send(intent);
    }

    private static List<String> actions(List<Intent> broadcasts) {
        List<String> actions = new ArrayList<>();
        for(Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(AudioCacheService.EXTRA_STATUS);
            if(broadcast.getAction().startsWith("nl.evdabex.apps.AudioCache.")) {
                actions.add(broadcast.getAction().replace("nl.evdabex.apps.AudioCache.broadcast.", "") + (status != null ? " " + status : ""));
            }
        }
        return actions;
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        for(String name : new String[] {"/a.mp3", "/b.mp3"}) {
            List<Intent> broadcasts = download(uri(name), false);
            // The full sequence for a fresh uri: QUEUED, then the DOWNLOADING status change before
            // the downloader's own DOWNLOADING broadcast, then the DOWNLOADED status change before
            // the result.
            assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), actions(broadcasts));
            // The last broadcast is the result, and the autoplay value is expected to come back in
            // it.
            assertTrue(broadcasts.get(broadcasts.size() - 1).getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            assertTrue(host.service.isCached(uri(name)));
        }
        String path = host.service.getFilePath(uri("/a.mp3"));
        assertArrayEquals(A, Files.readAllBytes(new File(path).toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(host.service.getFilePath(uri("/b.mp3"))).toPath()));

        // A cached uri requested without overwrite is expected to skip the network: the entry goes
        // back to READY and ALREADY_IN_CACHE ends the command.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), actions(download(uri("/a.mp3"), false)));

        assertTrue(actions(download(uri("/a.mp3"), true)).contains("DOWNLOADED"));
        String fresh = host.service.getFilePath(uri("/a.mp3"));
        // With overwrite, the entry is expected to get a new path rather than have the old file
        // rewritten in place.
        assertNotEquals(path, fresh);
        assertArrayEquals(A, Files.readAllBytes(new File(fresh).toPath()));
    }

    @Test
    public void refusedAnswersEndInError() throws Exception {
        for(String name : new String[] {"/page.html", "/missing.mp3"}) {
            List<Intent> broadcasts = download(uri(name), false);
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(AudioCacheService.ACTION_ERROR, error.getAction());
            // The error text travels in EXTRA_FILE and names the cause: the refused content type
            // for the page, and the HTTP code for the missing file.
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_FILE).contains(name.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheStatus.ERROR, host.service.getStatus(uri(name)));
            // Both answers are refused before the file is opened for writing, so no file may exist
            // at the entry's path.
            assertFalse(new File(host.service.getFilePath(uri(name))).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService bound = host.bind();
        // Started through the bound service's own method rather than through an intent.
        bound.download(uri("/slow.mp3"), false, false);
        // Waits only for DOWNLOADING. The slow body keeps the worker inside the copy loop, with
        // the file already created.
        host.runUntil(Arrays.asList(AudioCacheService.ACTION_DOWNLOADING));
        assertTrue(new File(bound.getFilePath(uri("/slow.mp3"))).exists());

        bound.cancelDownload(uri("/slow.mp3"));
        // The cancel is expected to turn the status into CANCELLED and to remove the partial file.
        host.runUntil(Arrays.asList(AudioCacheService.ACTION_STATUS_CHANGE));
        assertEquals(CacheStatus.CANCELLED, bound.getStatus(uri("/slow.mp3")));
        assertFalse(new File(bound.getFilePath(uri("/slow.mp3"))).exists());
    }

    /** Takes the device offline for the test that sets it. */
    @Implements(NetworkChecker.class)
    public static class ShadowNetworkChecker {
        /**
         * Read only in a test whose Config installs this shadow; other tests use the real
         * NetworkChecker.
         */
        static boolean offline;

        @Implementation
        protected static boolean isConnected() {
            return !offline;
        }
    }

    @Test
    @Config(shadows = ShadowNetworkChecker.class, instrumentedPackages = "nl.evdabex.apps.NetworkChecker")
    public void deleteRemovesOneCachedFile() throws Exception {
        // Both downloads run while online; the shadow goes offline only afterwards.
        download(uri("/a.mp3"), false);
        download(uri("/b.mp3"), false);
        String path = host.service.getFilePath(uri("/a.mp3"));

        // Deleting a local file needs no network.
        ShadowNetworkChecker.offline = true;
        List<Intent> broadcasts = host.send("DELETE", uri("/a.mp3"));
        Intent deleted = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioCacheService.ACTION_DELETED, deleted.getAction());
        assertEquals(uri("/a.mp3"), deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // DELETED carries both the uri and the path of the removed file.
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(host.service.isCached(uri("/a.mp3")));
        // The entry stays, with status READY, and loses only its completed flag, so it is no
        // longer cached.
        assertEquals(CacheStatus.READY, host.service.getStatus(uri("/a.mp3")));
        assertTrue(host.service.isCached(uri("/b.mp3")));
        assertTrue(new File(host.service.getFilePath(uri("/b.mp3"))).exists());

        // Deleting a file that is no longer cached is expected to return false at once and send
        // nothing, which the empty broadcast list confirms.
        assertFalse(host.bind().deleteCachedFile(uri("/a.mp3")));
        assertEquals(Arrays.asList(), host.runUntil(Arrays.<String>asList()));
    }
}
