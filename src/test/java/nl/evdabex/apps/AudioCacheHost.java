/*
 * A harness that stands in for the Android system around AudioCacheService: it calls
 * onStartCommand itself, creates and feeds the helper services the service asks to start, and
 * polls the broadcasts that Robolectric records. Each command goes from send to runUntil, which
 * alternates idling the main looper with starting queued services until a result action appears.
 * The seen counter carries over between calls, so each runUntil returns only broadcasts that no
 * earlier call returned, and startId keeps rising across every service.
 */
package nl.evdabex.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host example: plays Android's part for AudioCacheService under Robolectric. It creates the
 * service, sends it one intent per item of the actions property, starts the services that the code
 * asks for (one instance of each class, kept while the run lasts), runs the main looper until each
 * action's result broadcast has come, prints the broadcasts, and destroys the service at the end.
 *
 * mvn -q test -Dtest=AudioCacheHost -Dactions=START,LOAD_CACHE:a.dat,DOWNLOAD:http://127.0.0.1:8000/a.mp3,SAVE_CACHE:a.dat
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

    /** The service's broadcasts that end a command. */
    static final List<String> RESULTS = Arrays.asList(AudioCacheService.ACTION_DOWNLOADED,
            AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DELETED,
            AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_CANCELLED);

    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service = controller.get();
    /**
     * One instance per service class name, reused so that later intents reach the object holding
     * the earlier state, as with a running service.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Shared by the service and all helpers: every onStartCommand gets the next number.
     */
    private int startId;
    /**
     * Starts at the number of broadcasts already recorded, so ones sent before this host existed
     * are never returned.
     */
    private int seen = shadowOf(application).getBroadcastIntents().size();

    @Test
    public void run() throws Exception {
        // A missing or empty actions property still splits into one empty item, which is skipped,
        // so only destroy runs.
        for(String item : System.getProperty("actions", "").split(",")) {
            if(item.isEmpty()) {
                continue;
            }
            // Splits at the first colon only, so DOWNLOAD followed by a uri keeps the uri's own
            // colons in the value.
            int colon = item.indexOf(':');
            print(send(colon < 0 ? item : item.substring(0, colon), colon < 0 ? null : item.substring(colon + 1)));
        }
        print(destroy());
    }

    /** Sends the action nl.evdabex.apps.AudioCache.action.NAME with its value, and runs it. */
    List<Intent> send(String name, String value) throws Exception {
        Intent intent = new Intent("nl.evdabex.apps.AudioCache.action." + name);
        // Names ending in _CACHE, such as LOAD_CACHE or SAVE_CACHE, take a file name; every other
        // action takes a uri.
        intent.putExtra(name.endsWith("_CACHE") ? AudioCacheService.EXTRA_FILENAME : AudioCacheService.EXTRA_FROM_URI, value);
        return send(intent);
    }

    List<Intent> send(Intent intent) throws Exception {
        service.onStartCommand(intent, 0, ++startId);
        // START and SET_ITEM end without a result broadcast, so runUntil gets an empty list for
        // them and returns after one pass.
        boolean waits = !intent.getAction().endsWith(".START") && !intent.getAction().endsWith(".SET_ITEM");
        return runUntil(waits ? RESULTS : Arrays.<String>asList());
    }

    /** The service as a bound client gets it. */
    AudioCacheService bind() {
        return ((ServiceLocalBinder) service.onBind(new Intent(application, AudioCacheService.class))).getService();
    }

    /** Destroys the service and runs the save of the loaded file that onDestroy asks for. */
    List<Intent> destroy() throws Exception {
        // Checked before destroy. An empty name means no saver answer is waited for, and one pass
        // is enough.
        boolean saves = service.pendingSaveFile.length() > 0;
        controller.destroy();
        return runUntil(saves ? Arrays.asList(AudioCacheSaver.BROADCAST_SAVED, AudioCacheSaver.BROADCAST_ERROR) : Arrays.<String>asList());
    }

    /**
     * Runs the main looper and starts the services asked for until one of the given broadcasts has
     * come, or five seconds have passed. Gives the broadcasts of this app sent meanwhile.
     */
    List<Intent> runUntil(Collection<String> results) throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        while(true) {
            // Runs the work posted to the main thread, so any service start it requests is queued
            // before the inner loop looks for starts.
            shadowOf(Looper.getMainLooper()).idle();
            // Keeps going until no start request is left, idling after each one, since the work a
            // service posts can lead to another start.
            for(Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
                start(started);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // With no result actions to wait for, one pass is enough, and the call returns
            // whatever was sent during it.
            boolean done = results.isEmpty();
            List<Intent> sent = new ArrayList<>(shadowOf(application).getBroadcastIntents());
            // Walks only the part of the copied list beyond seen. Seen ends at the list size, so
            // the next call starts after these broadcasts.
            for(; seen < sent.size(); seen++) {
                Intent broadcast = sent.get(seen);
                // Broadcasts from outside this app are skipped but still counted past.
                if(broadcast.getAction() != null && broadcast.getAction().startsWith("nl.evdabex.apps.")) {
                    broadcasts.add(broadcast);
                    done |= results.contains(broadcast.getAction());
                }
            }
            // After five seconds the call gives back what it has without failing, so a missing
            // result shows up as a failed assertion instead of a hang.
            if(done || System.currentTimeMillis() > deadline) {
                return broadcasts;
            }
            // The pause gives the worker threads of started services time to send their
            // broadcasts.
            Thread.sleep(10);
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        Service started = services.get(name);
        // The first intent for a class builds and creates the service; later intents reuse that
        // same object.
        if(started == null) {
            started = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, started);
        }
        // Android hands a started service a copy of the intent, parcelled as it crossed processes.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets getParcelableExtra in the started service rebuild the AudioCacheMap extra from the
        // Parcel.
        copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        started.onStartCommand(copy, 0, ++startId);
    }

    private static void print(List<Intent> broadcasts) {
        for(Intent broadcast : broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            for(String key : (extras != null) ? extras.keySet() : new ArrayList<String>()) {
                Object value = extras.get(key);
                line.append(' ').append(key).append('=')
                        .append(value instanceof AudioCacheMap ? ((AudioCacheMap) value).items.keySet() : value);
            }
            System.out.println(line);
        }
    }
}
