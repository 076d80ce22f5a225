/*
 * Test helper that runs AudioCacheService under Robolectric. The constructor registers a receiver
 * for the service's broadcasts, starts the service with START and binds to it, so tests can call
 * its methods directly. Intents that the code under test starts are taken from the shadow
 * application and routed by pump to one ServiceController per class, so every service involved
 * runs inside the test. waitFor repeats pump with short sleeps while the HTTP server answers on
 * its own threads, and close must be called at the end to release the gate, the server and the
 * services.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The test's part as host of AudioCacheService: creates, starts and binds it, hands every intent
 * the code starts to its service (one instance per class), idles the main looper so local
 * broadcasts arrive, records the service's own broadcasts, and serves files on 127.0.0.1.
 */
final class AudioCacheHost {
    /**
     * Every action and extra name of the app starts with this; action, sent and extra build their
     * names from it.
     */
    static final String PREFIX = "com.Ralritec.djsaymeowmeow.learntomeow.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service object itself, taken from its ServiceBinder, so tests call its methods without
     * going through IPC.
     */
    final AudioCacheService service;
    /** The AudioCache.broadcast.* intents, in the order sent. */
    final List<Intent> broadcasts = new ArrayList<>();
    /** Holds back the second half of the slow bodies until counted down. */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Keyed by class name, so every intent for one class reaches the same created instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * A cached pool gives each request its own thread, so a slow body waiting on gate does not
     * hold back other requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    /**
     * Incremented on every start so each startCommand gets a distinct id.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    AudioCacheHost() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Only these broadcast names are recorded; a broadcast of any other AudioCache action
        // never shows up in sent.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "CANCELLED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // The broadcasts carry CATEGORY_DEFAULT, and an intent whose category is not in the filter
        // does not match, so the filter must list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // start creates the controller for AudioCacheService, which the bind below then looks up
        // by class name.
        start(action("START"));
        Intent bind = new Intent(app, AudioCacheService.class);
        // onBind is called directly on the created service, with no ServiceConnection; the
        // unchecked cast relies on it returning a ServiceBinder of AudioCacheService.
        service = ((ServiceBinder<AudioCacheService>) services.get(AudioCacheService.class.getName()).get().onBind(bind)).getService();
    }

    static String extra(String name) {
        return PREFIX + "extra." + name;
    }

    /** An intent of AudioCacheService's action ...AudioCache.action.name. */
    Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    /** The recorded broadcasts of ...AudioCache.broadcast.name. */
    List<Intent> sent(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) found.add(intent);
        }
        return found;
    }

    /** Hands the intent to its service, then pumps. */
    void start(Intent intent) throws Exception {
        // The class comes from the intent's component, so every intent handed to start must name
        // an explicit service class.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        // withIntent sets the intent that the next startCommand delivers, here with flags 0.
        controller.withIntent(intent).startCommand(0, ++startId);
        pump();
    }

    /** Idles the main looper and hands over the started services until neither has more to do. */
    void pump() throws Exception {
        // Idling delivers queued local broadcasts and other posted main-thread work; then one
        // started service is taken, and start pumps again, so the recursion ends once no started
        // service is left.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedService();
        if (next != null) start(next);
    }

    /** Pumps until the condition holds; fails after 10 seconds. */
    void waitFor(BooleanSupplier condition) throws Exception {
        // For example, a condition that holds after three pumps returns at once, while one that
        // never holds fails the assertion once 10000 ms have passed.
        long end = System.currentTimeMillis() + 10000;
        for (pump(); !condition.getAsBoolean(); pump()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the server threads time to move on between pumps.
            Thread.sleep(5);
        }
    }

    /** Random bytes, the same for the same size. */
    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the bytes repeatable, so a test can compare a
        // downloaded file with bytes of the same size.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /**
     * Serves body at path with the status and content type, and returns its URL. A slow body sends
     * its first half, then waits for gate before the rest.
     */
    String serve(String path, int status, String contentType, byte[] body, boolean slow) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the server is made on first use and shared
            // by every path.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(executor);
            server.start();
        }
        // Each path can be served only once, since createContext rejects a path it already has.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is announced first, so the client sees the right content length even
            // while a slow body is held back.
            exchange.sendResponseHeaders(status, body.length);
            // For example, a slow 1000-byte body sends 500 bytes, flushes them, waits on gate,
            // then sends the other 500.
            int half = slow ? body.length / 2 : body.length;
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, half);
                out.flush();
                if (slow) gate.await();
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                // Setting the interrupt flag again lets the pool's shutdownNow end the thread; the
                // body is then left short.
                Thread.currentThread().interrupt();
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Releases the slow bodies, stops the server and destroys the services. */
    void close() {
        // Counting down first frees any handler waiting on gate, so stopping the server and the
        // pool does not wait on it.
        gate.countDown();
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        if (server != null) server.stop(0);
        executor.shutdownNow();
    }
}
