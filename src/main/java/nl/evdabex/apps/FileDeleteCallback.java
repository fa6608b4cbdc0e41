/*
 * Runs on the main thread after FileDeleteTask and applies its outcome to the service. A
 * successful delete clears the completed flag and sets READY before broadcasting DELETED, and it
 * leaves the stored path as it was. A failed delete only broadcasts an error message naming the
 * path.
 */
package nl.evdabex.apps;

/**
 * Takes the outcome of a FileDeleteTask for one uri and its file.
 */
public class FileDeleteCallback {

    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public FileDeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    final void onDeleted(boolean deleted) {
        if(deleted) {
            service.setItemFlag(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastErrorMessage(uri, "Could not delete " + path + ".");
        }
    }
}
