/*
 * Sets up the Robolectric side of the app's runtime so that activities can bind to and start
 * services they would otherwise wait on forever. The constructor changes static Robolectric shadow
 * settings for storage, media and AsyncTask, then registers AudioService binders, so a host must
 * exist before a screen is built. service() keeps one instance per class name, and both bind() and
 * settle() go through it, so every binder and every start command reach the same object. settle()
 * alternates between idling the main looper and delivering the next queued start intent until the
 * queue is empty. startStation() is separate and static: it launches the HTTP station as a child
 * JVM at most once per test process.
 */
package com.welvilor.orgdangdut2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part for the app under Robolectric, which neither starts nor binds services by
 * itself: it registers the binder of AudioService before a screen starts,
 * hands every started intent to its service (one instance per service class; an IntentService
 * handles it on its own worker, waited for), gives MediaPlayer the media info a device's decoder
 * would, runs AsyncTasks in order and mounts external storage. Shared by the start example and the
 * tests.
 */
final class ServiceHost {

    /** Length in ms that the decoder reports for every track. */
    static final int TRACK_MILLIS = 3000;

    /**
     * Static so that one child process serves every host and test in the JVM; startStation is
     * synchronized so that two callers cannot both launch it.
     */
    private static Process station;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Shared by all services of this host and never reset, so the first delivered intent gets 1,
     * the next 2, and so on.
     */
    private int startId;

    ServiceHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider ignores the data source, so every URL or file prepares with a 3000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Runnable::run executes each task on the calling thread before execute returns, so
        // background work finishes in submission order without extra idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screens bind with START, or with the PLAY intent itself while not yet bound.
        bind(new Intent("com.welvilor.orgdangdut2018.audio.action.START", null, app, AudioService.class));
        // Both calls go through service(), so the two intents get their binders from the one
        // AudioService instance, which is created here, before any screen starts.
        bind(new Intent("com.welvilor.orgdangdut2018.audio.action.PLAY", null, app, AudioService.class));
    }

    /** The one instance of a service class, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Keyed by class name because settle() only has the component's class name from the intent
        // and must find the same instance.
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // create() runs onCreate once; later starts and binds reuse this object, just as a
            // running service on a device is reused.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        // The cast holds because the entry for a name was always built from the class of that
        // name.
        return (T) service;
    }

    private void bind(Intent intent) {
        Service service = service(AudioService.class);
        // onBind runs here, once per registered intent, rather than when the activity calls
        // bindService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /**
     * Runs the main looper and hands each started intent to its service until nothing is left to
     * do.
     */
    void settle() {
        try {
            for (;;) {
                // Idling first lets messages posted by the previous start, including new
                // startService calls, run before the next intent is taken.
                shadowOf(Looper.getMainLooper()).idle();
                // Each call takes one intent off Robolectric's queue of started services; null
                // means nothing is left, which ends the loop.
                Intent intent = shadowOf(app).getNextStartedService();
                if (intent == null) {
                    return;
                }
                // A component class that cannot be loaded ends in the AssertionError below.
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    // mServiceLooper is the private worker looper of IntentService; idling it runs
                    // the queued onHandleIntent call on this thread before the loop continues.
                    shadowOf((Looper) looper.get(service)).idle();
                }
            }
        }
        catch (ReflectiveOperationException e) {
            // A reflection failure means the host itself cannot work, so it fails the test instead
            // of being declared.
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the stand-in station of stubs/ on port 8800, which the track data names, unless one
     * is answering there already; it is stopped when the tests end.
     */
    static synchronized void startStation() throws Exception {
        // A station already listening, for example one started by hand, is reused; station then
        // stays null, so later calls probe the port again.
        if (station != null || answers()) {
            return;
        }
        // Uses the same JDK's single-file source launcher; both paths are relative to the working
        // directory, so the tests must run from the repository root with target/ present.
        station = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Station.java")
                .redirectErrorStream(true).redirectOutput(new File("target/station.log")).start();
        // Kills the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(station::destroy));
        // Polls up to 100 times, 100 ms apart (about 10 s), and gives up at once if the child has
        // already exited.
        for (int tries = 0; !answers(); tries++) {
            if (tries == 100 || !station.isAlive()) {
                throw new IllegalStateException("the station did not start, see target/station.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        // A connection that opens and closes only proves that something is listening on the port.
        try (Socket socket = new Socket("localhost", 8800)) {
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
