package com.obtenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.pelravex.core.KryptCoreService;

import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import relay.RelayServer;

/**
 * The part of Android that Robolectric leaves to the test: MainService is created once, bound
 * clients get its binder, and start intents reach onStartCommand, as the system would do.
 */
public final class AppHost {
    private static Application app;
    private static ServiceController<MainService> main;
    private static RelayServer server;

    private AppHost() {
    }

    /** Creates MainService for this test's application and lets bindService reach it. */
    public static MainService service() {
        Application current = RuntimeEnvironment.getApplication();
        if (main == null || app != current) {
            app = current;
            main = Robolectric.buildService(MainService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MainService.class), main.get().onBind(new Intent(app, MainService.class)));
        }
        return main.get();
    }

    /**
     * Starts the server stand-in on a free port of this machine (once per run), points the core's
     * node setting at it, starts MainService as LAUNCH does and waits until the core is online.
     */
    public static MainService startCore() throws IOException {
        if (server == null) server = new RelayServer(0, Files.createTempDirectory("relay").toFile());
        RuntimeEnvironment.getApplication().getSharedPreferences("core", 0).edit()
                .putString("server_nodes", "127.0.0.1:" + server.port()).commit();
        MainService service = service();
        App.getServiceManager().startService();
        if (!waitFor(() -> service.getStatus() == KryptCoreService.Status.ONLINE)) throw new IOException("core offline");
        return service;
    }

    /** Delivers pending start intents to the services and runs the main looper. */
    public static void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && MainService.class.getName().equals(intent.getComponent().getClassName())) {
                main.withIntent(intent).startCommand(0, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds, at most twenty seconds; one that reads what is not there yet waits. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            pump();
            try {
                if (condition.getAsBoolean()) return true;
            } catch (IndexOutOfBoundsException | NullPointerException e) {
                // What the condition reads is not there yet.
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt that earlier code left on this thread: keep waiting.
            }
        }
        return false;
    }

    /** Starts the app's activity that was asked for next, as the system would. */
    public static Activity next() {
        Intent intent;
        do {
            // Intents with no component are the system's screens (e.g. the permission dialog).
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) return null;
        } while (intent.getComponent() == null);
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            pump();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
