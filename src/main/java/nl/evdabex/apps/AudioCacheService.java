/*
 * Runs the app's audio cache as an Android service: it keeps the cache map in memory, starts
 * separate services to download files and to save or load the map, and turns their result
 * broadcasts into its own broadcasts for the UI. Started intents are dispatched in onStartCommand;
 * bound clients get a local binder and call the AudioCacheStore methods, which forward to cache.
 * The three receivers registered in onCreate write back into the package-private fields (cache and
 * the in-flight save and load file names), so those fields are shared state between this class and
 * the receivers. requestLoad saves the current file before loading a different one, and onDestroy
 * unregisters the receivers and saves the current file.
 */
package nl.evdabex.apps;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Each AudioCacheStore method below forwards to cache; once onDestroy has set cache to null,
     * getters return false, an empty string, CacheItem.empty() or CacheStatus.NONE, and setters do
     * nothing.
     */
    @Override
    public final boolean containsItem(String uri) {
        return (cache != null) ? cache.containsItem(uri) : false;
    }

    @Override
    public final String generateFilePath(String uri) {
        return (cache != null) ? cache.generateFilePath(uri) : "";
    }

    @Override
    public final String getItemName(String uri) {
        return (cache != null) ? cache.getItemName(uri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final String getFilePath(String uri) {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }

    @Override
    public final boolean isCached(String uri) {
        return (cache != null) ? cache.isCached(uri) : false;
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if(cache != null) {
            cache.setItemPath(uri, path);
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final CacheStatus getStatus(String uri) {
        return (cache != null) ? cache.getStatus(uri) : CacheStatus.NONE;
    }

    @Override
    public final void setItemFlag(String uri, boolean completed) {
        if(cache != null) {
            cache.setItemFlag(uri, completed);
        }
    }

    @Override
    public final void setProgress(String uri, int percentage) {
        if(cache != null) {
            cache.setProgress(uri, percentage);
        }
    }

    @Override
    public final void setStatus(String uri, CacheStatus status) {
        if(cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setItemState(String uri, int percentage, CacheStatus status) {
        if(cache != null) {
            cache.setItemState(uri, percentage, status);
        }
    }

    /**
     * Stored on the service rather than on cache, whose own listener is set in onCreate and by the
     * loader receiver after each load.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Replaced wholesale by the loader receiver on each successful load, so a reference taken
     * earlier still points at the old map; set to null in onDestroy.
     */
    AudioCacheStore cache = new AudioCacheMap();
    CacheListener listener;

    private final Handler handler = new Handler();

	///
	/// UTIILTY METHODS
	///

    final void broadcastError() {
        // Notify UI about error
        Intent completeIntent = new Intent();
        // EXTRA_FILE is set to an empty string so every ACTION_ERROR carries that extra;
        // broadcastErrorFile puts text there instead.
        completeIntent.setAction(AudioCacheService.ACTION_ERROR);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        sendBroadcast(completeIntent);
    }

    final void broadcastErrorFile(String fileName) {
        // Notify UI about error
        Intent completeIntent = new Intent();
        completeIntent.setAction(AudioCacheService.ACTION_ERROR);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        sendBroadcast(completeIntent);
    }

    /**
     * The only error broadcast that fills EXTRA_ERROR_MESSAGE; the URI goes in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        // Notify UI about error
        Intent completeIntent = new Intent();
        completeIntent.setAction(AudioCacheService.ACTION_ERROR);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        completeIntent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        sendBroadcast(completeIntent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(AudioCacheService.ACTION_DELETED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        completeIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        sendBroadcast(completeIntent);
    }

    final void broadcastDownloaded(String uri, String path, boolean autoPlayOnLoad) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        completeIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        completeIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlayOnLoad);
        sendBroadcast(completeIntent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(AudioCacheService.ACTION_DOWNLOADING);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        completeIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        sendBroadcast(completeIntent);
    }

    /**
     * The status travels as its enum name, which a receiver can turn back into a value with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheStatus status) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        completeIntent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        sendBroadcast(completeIntent);
    }

    /**
     * Saved, cancelled and loaded broadcasts carry the cache file name in EXTRA_FILENAME, while
     * download broadcasts use EXTRA_FROM_URI and EXTRA_TO_PATH.
     */
    final void broadcastSaved(String path) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(AudioCacheService.ACTION_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, path);
        sendBroadcast(savedIntent);
    }

    final void broadcastCancelled(String path) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(AudioCacheService.ACTION_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(AudioCacheService.EXTRA_FILENAME, path);
        sendBroadcast(cancelledIntent);
    }

    final void broadcastLoaded(String path) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(AudioCacheService.ACTION_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, path);
        sendBroadcast(loadedIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built around this service, giving bound clients direct
        // calls to its public methods.
        return new ServiceLocalBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START, SET_ITEM and any action matching no branch only
        // return.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if(fileName == null || fileName.length() == 0) {
                // Save and load fall back to the same file name, so without extras a load reads
                // what a save wrote.
                fileName = "nl.evdabex.apps_cache.dat";
            }
            saveCacheFile(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if(fileName == null || fileName.length() == 0) {
                fileName = "nl.evdabex.apps_cache.dat";
            }
            loadCacheFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean force = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlayOnLoad = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // EXTRA_OVERWRITE becomes force, which makes download bypass an already cached copy.
            download(uri, force, autoPlayOnLoad);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    static final String ACTION_START = "nl.evdabex.apps.AudioCache.action.START";
    static final String ACTION_DOWNLOAD = "nl.evdabex.apps.AudioCache.action.DOWNLOAD";
    static final String ACTION_SET_ITEM = "nl.evdabex.apps.AudioCache.action.SET_ITEM";
    static final String ACTION_SAVE_CACHE = "nl.evdabex.apps.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "nl.evdabex.apps.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_STATUS_CHANGE = "nl.evdabex.apps.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_SAVED = "nl.evdabex.apps.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "nl.evdabex.apps.AudioCache.broadcast.LOADED";
    public static final String ACTION_CANCELLED = "nl.evdabex.apps.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "nl.evdabex.apps.AudioCache.broadcast.ERROR";
    public static final String ACTION_DOWNLOADING = "nl.evdabex.apps.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "nl.evdabex.apps.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "nl.evdabex.apps.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETE = "nl.evdabex.apps.AudioCache.action.DELETE";
    public static final String ACTION_DELETED = "nl.evdabex.apps.AudioCache.broadcast.DELETED";

    public static final String EXTRA_FILENAME = "nl.evdabex.apps.extra.FILENAME";
    public static final String EXTRA_STATUS = "nl.evdabex.apps.extra.STATUS";
    public static final String EXTRA_FROM_URI = "nl.evdabex.apps.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "nl.evdabex.apps.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "nl.evdabex.apps.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "nl.evdabex.apps.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "nl.evdabex.apps.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "nl.evdabex.apps.extra.FILE";

    /**
     * savingFile and loadingFile name the save or load in flight, "" when none, and the receivers
     * match incoming broadcasts against them; pendingSaveFile is the file the current cache came
     * from, saved back before a switch or on destroy; pendingLoadFile is a load deferred until
     * that save ends.
     */
    String savingFile;
    String pendingSaveFile = "";
    String loadingFile;
    String pendingLoadFile = "";
    boolean saving;
    boolean loading;

    /**
     * Returns false only when there is nothing cached to delete; true means the entry was handled
     * now or a background delete was started, not that the file is already gone. An entry without
     * a stored path returns true unchanged, a missing file resets the entry to not completed and
     * READY at once, and an existing file goes to FileDeleteTask, whose callback gets both the URI
     * and the path.
     */
    public final boolean deleteCachedFile(String file) {
        if(cache == null || file == null || file.length() <= 0 || !cache.isCached(file)) {
            return false;
        }
        String path = cache.getFilePath(file);
        if(path == null || path.length() <= 0) {
            return true;
        }
        File cacheFile = new File(path);
        if(!cacheFile.exists()) {
            cache.setItemFlag(file, false);
            cache.setStatus(file, CacheStatus.READY);
            return true;
        }
        new FileDeleteTask(new FileDeleteCallback(this, file, path)).execute(path);
        return true;
    }

    /**
     * Sends a cancel to FileDownloader only for a DOWNLOADING item; a QUEUED item returns early
     * and any other status does nothing.
     */
    public final void cancelDownload(String file) {
        if(cache == null || file == null || file.length() <= 0) {
            return;
        }
        CacheStatus status = cache.getStatus(file);
        if(status == CacheStatus.QUEUED) {
            return;
        }
        if(status == CacheStatus.DOWNLOADING) {
            Intent cancelIntent = new Intent("nl.evdabex.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, file);
            startService(cancelIntent);
        }
    }

    /**
     * Returns true when the file is already on disk or a download was started, and false when
     * cache is null, the URI is empty or the network is down. When force is false and the item is
     * cached, an existing file short-circuits to READY and ACTION_ALREADY_IN_CACHE; if that file
     * no longer exists, it falls through and downloads again.
     */
    public final boolean download(String uri, boolean force, boolean autoPlayOnLoad) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if(!force && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (new File(path).exists()) {
                cache.setStatus(uri, CacheStatus.READY);
                // Notify UI about already-in-cache item
                Intent completeIntent = new Intent();
                completeIntent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completeIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                completeIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                completeIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlayOnLoad);
                sendBroadcast(completeIntent);
                return true;
            }
        }

        // Check Internet connectivity
		if (!NetworkChecker.isConnected()) {
			return false;
		}

        cache.setStatus(uri, CacheStatus.QUEUED);

        File cacheDir = new File(cache.getCacheDirectory());
        if(!cacheDir.exists()) {
            // Creates the cache directory and any missing parents before the downloader writes
            // into it.
            cacheDir.mkdirs();
        }
        String path = cache.generateFilePath(uri);
        cache.setItemPath(uri, path);

        // Download the file
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        // The path is read back from cache rather than taken from the local variable, so the
        // downloader gets whatever setItemPath stored.
        downloadIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getFilePath(uri));
        downloadIntent.putExtra("nl.evdabex.apps.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlayOnLoad);
        // The downloader is always told not to overwrite; force only decides whether the cached
        // copy is bypassed above.
        downloadIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
        unacceptableMIMETypes.add("text/html");
        downloadIntent.putStringArrayListExtra("nl.evdabex.apps.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
        startService(downloadIntent);

        return true;
    }

    /**
     * Switches to another cache file, saving the current one first. With an empty pendingSaveFile
     * (nothing loaded yet) it loads at once. Otherwise, say the current file is a.dat and b.dat is
     * requested: b.dat goes into pendingLoadFile, a.dat starts saving, and the saver receiver then
     * loads b.dat. Requesting a.dat again only clears any deferred load.
     */
    public final void requestLoad(String filename) {
        if(filename == null || filename.length() <= 0) {
            return;
        }
        boolean saveNeeded = (pendingSaveFile != null && pendingSaveFile.length() != 0);
        if(!saveNeeded) {
            // Can initiate loading immediately
            loadCacheFile(filename);
        } else {
            // Should be different from current cache file
            if(!filename.equals(pendingSaveFile)) {
                // Delay reading new cache files, will initiate after save has completed
                pendingLoadFile = filename;
                // If a save of this file is already running, saveCacheFile returns early, and the
                // deferred load still starts when that save finishes.
                saveCacheFile(pendingSaveFile);
            } else {
                pendingLoadFile = "";
            }
        }
    }

	///
	/// CACHE
	///

    private void saveCacheFile(String filename) {
        // Starts AudioCacheSaver for filename and records it as the save in flight; the result
        // comes back through the saver receiver.
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(cache == null) {
            return;
        }
        // A repeat request for the file already being saved is ignored.
        if(filename.equals(savingFile)) {
            return;
        }
        Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
        // The cast requires cache to be an AudioCacheMap, the type that onCreate and the loader
        // receiver store.
        saveCacheIntent.putExtra("nl.evdabex.apps.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        saveCacheIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        saving = true;
        // savingFile is set before startService so the result broadcast can be matched against
        // this file.
        savingFile = filename;
        startService(saveCacheIntent);
    }

    /**
     * Starts AudioCacheLoader for filename and records it in loadingFile; the loader receiver then
     * replaces cache with the result. A second request for the file already loading is ignored,
     * but a load of a different file overwrites loadingFile, so the receiver then drops the
     * earlier file's result.
     */
    final void loadCacheFile(String filename) {
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(cache == null) {
            return;
        }
        if(filename.equals(loadingFile)) {
            return;
        }
        Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
        loadCacheIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        loading = true;
        loadingFile = filename;
        startService(loadCacheIntent);
        // Starting the deferred file consumes the deferred request.
        if(filename.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }

    @Override
    public void onCreate() {
        // cache is rebuilt when it is null or the shared EMPTY map, so the callback on the next
        // line is not set on the shared instance.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheCallback(this));
        // Each receiver is created and registered only when its field is null, and its in-flight
        // file name is reset to "" so no stale save or load is awaited.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.evdabex.apps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("nl.evdabex.apps.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("nl.evdabex.apps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("nl.evdabex.apps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if(downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("nl.evdabex.apps.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("nl.evdabex.apps.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("nl.evdabex.apps.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if(saverReceiver != null) {
                registerReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("nl.evdabex.apps.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("nl.evdabex.apps.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("nl.evdabex.apps.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null) {
                registerReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * The receivers are unregistered before the final save starts, so the result of that save is
     * not handled here and a deferred load does not start. savingFile has just been reset, so the
     * save is not skipped as a repeat; it is skipped only when pendingSaveFile is empty, meaning
     * no file was ever loaded.
     */
    @Override
    public void onDestroy() {
        // save changes to cache
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        saveCacheFile(pendingSaveFile);
        if(cache != null) {
            cache.setListener(null);
        }
        // From here on, every AudioCacheStore method returns its empty default.
        cache = null;
    }

}
