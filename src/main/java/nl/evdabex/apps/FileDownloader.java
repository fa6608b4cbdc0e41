/*
 * An IntentService that downloads one uri per intent, in arrival order, on its worker thread, and
 * reports through broadcasts that carry the uri. A cancel intent bypasses the queue:
 * onStartCommand handles it on the main thread by setting cancelledUri, and the copy loop on the
 * worker checks that field after every read. Once the file is open, the worker broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
package nl.evdabex.apps;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time off the main thread: an HTTP GET of FROM_URI written to TO_PATH.
 * A CANCEL intent is handled at once on the main thread and stops the download of its uri.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "nl.evdabex.apps.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "nl.evdabex.apps.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "nl.evdabex.apps.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "nl.evdabex.apps.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "nl.evdabex.apps.FileDownloader.broadcast.ERROR";
    static final String EXTRA_ACCEPT_HEADER = "nl.evdabex.apps.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "nl.evdabex.apps.extra.UNACCEPTABLE_MIME_TYPES";

    /** The uri being downloaded, and the uri whose cancel was asked for. */
    private volatile String downloadingUri;
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must not reach super.onStartCommand, which would queue it behind the very
        // download it is meant to stop.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The download stops at its next read: closing the connection here would wait for
            // that read to end.
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A cancel for a uri that is not downloading right now is dropped, so it cannot stop a
            // later request for that uri that is still waiting in the queue.
            if(uri != null && uri.equals(downloadingUri)) {
                cancelledUri = uri;
            }
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(path);
        // Without the overwrite extra, an existing file is left untouched and reported as an error
        // before any connection is made.
        if(file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastError(uri, "The file " + path + " exists already.");
            return;
        }
        // Set before connecting, so a cancel that arrives during the connect is still seen by the
        // copy loop.
        downloadingUri = uri;
        // Tells the catch block whether a partial file may exist and which error text fits.
        boolean writing = false;
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            int code = http.getResponseCode();
            // Integer division keeps only the class of the code: 200 and 206 give 2 and pass,
            // while 304 and 404 give 3 and 4 and end in ERROR.
            if(code / 100 != 2) {
                broadcastError(uri, "The server answered HTTP " + code + ".");
                return;
            }
            String type = http.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if(type != null && unacceptable != null) {
                for(String unacceptableType : unacceptable) {
                    // This is a prefix match, so an entry text/html also refuses a type of
                    // text/html; charset=utf-8.
                    if(type.startsWith(unacceptableType)) {
                        broadcastError(uri, "The server sent " + type + ", which is not accepted.");
                        return;
                    }
                }
            }
            // Set before the streams open, because FileOutputStream creates or truncates the file,
            // and from then on a failure has to remove it.
            writing = true;
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // DOWNLOADING goes out only after both streams are open, so the file already
                // exists when a receiver hears of it.
                Intent downloading = broadcast(BROADCAST_DOWNLOADING, uri);
                downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                sendBroadcast(downloading);
                byte[] buffer = new byte[8192];
                // The loop ends at end of stream, when read returns -1, or as soon as cancelledUri
                // matches this uri. A read of 0 bytes simply goes round again.
                for(int read = in.read(buffer); read >= 0 && !uri.equals(cancelledUri); read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
            }
            // This is reached after the try-with-resources has closed both streams. Throwing here
            // reuses the catch below to delete the partial file and send CANCELLED.
            if(uri.equals(cancelledUri)) {
                throw new IOException("cancelled");
            }
            Intent downloaded = broadcast(BROADCAST_DOWNLOADED, uri);
            downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            sendBroadcast(downloaded);
        } catch (IOException e) {
            // Deleting only when writing is set means an existing file is left alone if the
            // request fails before the file was opened for writing.
            if(writing) {
                file.delete();
            }
            // Cancellation is checked first, so a read error that arrives together with a cancel
            // still reports CANCELLED rather than ERROR.
            if(uri.equals(cancelledUri)) {
                sendBroadcast(broadcast(BROADCAST_CANCELLED, uri));
            } else if(writing) {
                broadcastError(uri, "Could not download " + uri + " to " + path + ": " + e.getMessage());
            } else {
                broadcastError(uri, "Could not connect to " + uri + ": " + e.getMessage());
            }
        } finally {
            if(http != null) {
                http.disconnect();
            }
            // Both fields are cleared for every outcome, so a cancel aimed at this download can
            // never stop the next one in the queue.
            downloadingUri = null;
            cancelledUri = null;
        }
    }

    /**
     * Every broadcast carries the default category and the source uri, so a receiver can match it
     * to its entry.
     */
    private Intent broadcast(String action, String uri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        return intent;
    }

    private void broadcastError(String uri, String message) {
        Intent error = broadcast(BROADCAST_ERROR, uri);
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(error);
    }
}
