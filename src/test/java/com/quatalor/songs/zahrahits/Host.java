package com.quatalor.songs.zahrahits;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * The host's part that Robolectric leaves to its caller: hands the intents that the app starts or binds to
 * the real service classes and runs every looper until quiet. Also a local HTTP server for tests.
 */
final class Host {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Context owner;
    /** Robolectric lists a bind among the started services; the host does not start it. */
    private static ComponentName bound;

    /** The application; a new one drops the services and broadcast receivers of the last. */
    static Context context() {
        Context app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            services.clear();
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        return app;
    }

    /** Starts the intent's service as Android does: an IntentService runs its work and stops. */
    @SuppressWarnings("unchecked")
    static Service start(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            context();
            if (IntentService.class.isAssignableFrom(type)) {
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                idleWorkers();
                controller.destroy();
                Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                worker.getThread().join();
                return controller.get();
            }
            return running(type).withIntent(intent).startCommand(0, 1).get();
        } catch (ClassNotFoundException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The one running instance of a plain service, created on first use. */
    static ServiceController<? extends Service> running(Class<? extends Service> type) {
        context();
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return controller;
    }

    /** Starts the app's screen with the audio cache bound to the real service, and runs until quiet. */
    static Audio535668 launch() {
        Service cache = running(AudioCacheService.class).get();
        bound = new ComponentName(context(), AudioCacheService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bound, cache.onBind(null));
        Audio535668 activity = Robolectric.buildActivity(Audio535668.class).setup().get();
        runUntilQuiet();
        return activity;
    }

    /** The texts that a view tree shows, one per line. */
    static String screen(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? ((TextView) view).getText() + "\n" : "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Runs the loopers and starts what the app asked for until nothing is left. */
    static void runUntilQuiet() {
        Intent next;
        do {
            idleWorkers();
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && !(next.getAction() == null && next.getComponent().equals(bound))) {
                start(next);
            }
        } while (next != null);
    }

    static void idleWorkers() {
        FutureTask<Void> asyncTasks = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(asyncTasks);
        try {
            asyncTasks.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Records the local broadcasts with these actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Serves one answer on 127.0.0.1 and returns the server; its URL is url(server, path). */
    static HttpServer serve(final int status, final String contentType, final byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }
}
