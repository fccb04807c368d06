/*
 * Lets the service tests run app services in Robolectric without the system's service runner.
 * Start intents wait in the shadow application until startNext hands each to the one controller
 * kept per class name. pump repeats that, idling each IntentService's looper and the main looper,
 * until no start is queued. The HTTP handler stores the last Accept header and holds /slow.mp3 on
 * the two latches. stop must run after every test to restore tmpdir and release the receiver,
 * services and server.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Test host: a media server on 127.0.0.1, the system's part in running the services the app starts (one instance
 * per class, each start through onStartCommand), and a record of the local broadcasts.
 * The server serves /page.html as text/html, /slow.mp3 only once release is counted down, anything else as audio.
 */
class ServiceHost {

    /**
     * Every response body is these bytes, and their length is sent as Content-Length even for
     * .html paths.
     */
    static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read by the test thread, hence volatile.
     */
    volatile String acceptHeader;
    final String url;
    private final HttpServer server;
    /**
     * Keyed by class name, so a second start reaches the same instance, as it would on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Read before the constructor changes the property, so stop can put it back.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    /**
     * Shared by all services and incremented before each start, so ids begin at 1 and never
     * repeat.
     */
    private int startId;

    ServiceHost(String... actions) throws Exception {
        // Android points java.io.tmpdir at the app's cache directory; the cache lives under it.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any service starts, so the first broadcast of a download is recorded
        // too.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Headers, including Content-Length, are sent before the /slow.mp3 wait; only the body
            // is held back.
            exchange.sendResponseHeaders(200, AUDIO.length);
            if (path.equals("/slow.mp3")) {
                requested.countDown();
                try {
                    // This wait has no timeout; stop counts release down so that it ends.
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * LocalBroadcastManager is a static that outlives a test, so nothing of this test may stay registered.
     */
    void stop() {
        System.setProperty("java.io.tmpdir", tmpdir);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Releasing the latch before server.stop lets a handler blocked on /slow.mp3 return.
        release.countDown();
        server.stop(0);
    }

    int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            // Counts exact matches of the action among the recorded broadcasts.
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Hands the next started intent to its service, as the system would.
     */
    @SuppressWarnings("unchecked")
    Service startNext() throws Exception {
        // getNextStartedService removes the intent from the queue, while pump's peek only looks at
        // it.
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // create runs onCreate once per class; an IntentService creates its worker looper
            // there.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            services.put(name, controller);
        }
        Service service = controller.get();
        // onStartCommand is called on the instance itself with a fresh start id, so an
        // IntentService puts the intent on its own queue.
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /**
     * Runs the started services, their IntentService queues and the main looper until all is done.
     */
    void pump() throws Exception {
        do {
            while (shadowOf(app).peekNextStartedService() != null) {
                startNext();
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // mServiceLooper is a private field of IntentService; idling it runs what that
                    // queue holds.
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                }
            }
            // Idling the main looper delivers the local broadcasts the handled intents posted.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Pumps until the condition holds, for background tasks such as FileDeleteTask (10 s at most).
     */
    void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition, pumps, then sleeps 10 ms between rounds, and fails with "timed
        // out" once ten seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
        }
    }
}
