/*
 * Provides the device side of a Robolectric test. start brings up a content server on
 * CONTENT_PORT, makes AsyncTasks run synchronously, gives every media source a 2000 ms length, and
 * registers the two bindable services. One map, keyed by class name, holds every service, so a
 * started intent, a bind and a test's lookup all reach the same instance of each class. pump and
 * pumpQueued drain the started-service queue by hand, and launch records each screen so that stop
 * can close the screens before destroying the services and then stopping the server. start must
 * come first, and stop once at the end.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the device's part for the app under Robolectric: the services the app starts or binds run
 * as one instance each, AsyncTasks run at once, every audio source plays for two seconds, and the
 * content server serves the remote tracks on localhost:8765, where the track arrays point.
 */
final class DeviceHost {
    /**
     * A test that replaces the server binds its own socket to this port after calling stopServer.
     */
    static final int CONTENT_PORT = 8765;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name; controller fills it lazily, creating each service the first
     * time it is used.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The shadow application also records binds as started services, and both pumps skip the
     * intents listed here.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private ContentServer server;
    /**
     * Start ids keep increasing across both pumps, so each startCommand gets a new id.
     */
    private int startId;

    DeviceHost start() throws IOException {
        server = ContentServer.start(new File("stubs/content"), CONTENT_PORT);
        // A fresh device: no receivers left registered by an earlier test's screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Runs each AsyncTask's background work on the calling thread, so it is done when execute
        // returns and only its posted steps wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A 2000 ms duration and no preparation delay for every data source.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        ShadowApplication shadowApp = shadowOf(app);
        bindable(shadowApp, AudioCacheService.class, new Intent());
        // Registered with this action because the shadow matches the bind by the whole intent,
        // action included.
        bindable(shadowApp, AudioService.class, new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.audio.action.START"));
        return this;
    }

    void stop() {
        // the screens first, while the services they unbind are still there
        for (ActivityController<? extends Activity> screen : screens) {
            screen.close();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        server.stop();
    }

    /**
     * Takes the content server down, as when the remote host can't be reached (stop() still works).
     */
    void stopServer() {
        server.stop();
    }

    /**
     * Binding the intent, with the service as its component, reaches the one instance.
     * Robolectric lists a bind among the started services; pump leaves it out.
     */
    private void bindable(ShadowApplication shadowApp, Class<? extends Service> serviceClass, Intent intent) {
        // Setting the component makes the registered intent equal to the one the app binds with,
        // and gives the pumps a component to look up.
        intent.setClass(app, serviceClass);
        bindIntents.add(new Intent.FilterComparison(intent));
        ServiceController<? extends Service> controller = controller(new ComponentName(app, serviceClass));
        // onBind runs once here, and the same binder answers every later bind of this intent.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller.get().onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(ComponentName component) {
        // A class seen before gets its existing controller back, so its service keeps its state
        // across intents and lookups.
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(component.getClassName())).create();
            } catch (ClassNotFoundException e) {
                // Turns the checked exception into an unchecked one.
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller;
    }

    <T extends Service> T service(Class<T> serviceClass) {
        // Creates the service if nothing has reached it yet, so a test may fetch it before any
        // intent starts it.
        return serviceClass.cast(controller(new ComponentName(app, serviceClass)).get());
    }

    /**
     * Delivers every started service intent, runs the IntentServices' work and the main looper,
     * until nothing is left.
     */
    void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        // The main looper is idled first, so work a screen posted, such as a startService, is
        // queued before the loop reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until getNextStartedService returns null; intents started while one is handled are
        // queued and handled in the same call.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            ServiceController<? extends Service> controller = controller(intent.getComponent());
            // For an IntentService this only queues the intent on its worker looper, which is
            // idled next.
            controller.withIntent(intent).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                // mServiceLooper is IntentService's private worker looper, read by reflection.
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                shadowOf(looper).idle();
            }
            // Broadcasts and UI posts made by the work are handled before the next intent is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Like pump, but first hands every intent started so far to its service before any
     * IntentService works on them, as when they queue behind work still running (e.g. a cancel
     * that reaches the downloader before the download it cancels).
     */
    void pumpQueued() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Each looper is paused in this call only once, even when several intents reach the same
        // service.
        List<Looper> held = new ArrayList<>();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            ServiceController<? extends Service> controller = controller(intent.getComponent());
            if (controller.get() instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                if (!held.contains(looper)) {
                    // Pausing holds every posted intent in the worker's queue, so all intents
                    // started so far arrive before the first of them runs.
                    shadowOf(looper).pause();
                    held.add(looper);
                }
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (Looper looper : held) {
            // idle runs everything held, in delivery order, and unPause then returns the looper to
            // normal running.
            shadowOf(looper).idle();
            shadowOf(looper).unPause();
        }
        // The final pump runs the main looper and any intents that the held work started.
        pump();
    }

    Intent launcher(Class<? extends Activity> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
    }

    /**
     * Starts a screen from its launcher entry, through create, start and resume.
     */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return launch(screen, launcher(screen));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent launcher) {
        // setup takes the screen through create, start, post-create, resume and visible; pump then
        // delivers whatever services the screen started on the way.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        screens.add(controller);
        pump();
        return controller;
    }
}
