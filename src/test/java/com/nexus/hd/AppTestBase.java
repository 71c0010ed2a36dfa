/*
 * Shared setup for the Robolectric tests. startStubServer runs once per class and tolerates a port
 * already taken, so all classes in one JVM share one stub server. resetApp restores both service
 * properties and nulls the singletons and SDK state by reflection before each test.
 * stopFaultServers stops the servers that failing created. The remaining helpers wait on the main
 * looper, read views and build MediaItem fixtures.
 */
package com.nexus.hd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nexus.hd.data.WatchlistManager;
import com.nexus.hd.model.MediaItem;
import com.nexus.hd.stub.CatalogServer;
import com.nexus.hd.ui.adapter.MediaCardAdapter;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app under Robolectric against the stub server of stubs/, started once per test JVM on
 * the address that the build gives as nexus.api.url. Each test starts with fresh singletons. The
 * host draws the screens as a device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * Read once at class load, before any test changes the property, so resetApp can restore it.
     */
    protected static final String API = System.getProperty("nexus.api.url");

    /**
     * Belongs to the test instance; the After method stops these servers so each test releases its
     * ports.
     */
    private final List<HttpServer> faultServers = new ArrayList<>();

    @BeforeClass
    public static void startStubServer() throws Exception {
        try {
            // The port comes from the configured API address, so the app and the stub agree on
            // where to talk.
            CatalogServer.start(HttpUrl.get(API).port(), new File(System.getProperty("nexus.stub.data")));
        } catch (BindException alreadyStarted) {
            // An earlier test class started it.
        }
    }

    @Before
    public void resetApp() throws Exception {
        // Tests change these properties, for example to point ads at a fault server, and setting
        // them here undoes that before the next test.
        System.setProperty("nexus.api.url", API);
        System.setProperty("nexus.adconfig.url", API + "/api/ad-config");
        // With these fields null, the next getInstance builds a fresh object that carries no state
        // from an earlier test.
        setField(AdManager.class, null, "instance", null);
        setField(WatchlistManager.class, null, "sInstance", null);
        setField(StartAppSDK.class, null, "appId", null);
        // The tap guard compares with the device's uptime, which Robolectric starts near 0.
        setField(MediaCardAdapter.class, null, "sLastClickTime", -600_000L);
    }

    @After
    public void stopFaultServers() {
        for (HttpServer s : faultServers) s.stop(0);
    }

    /**
     * A loopback server that answers path with status and body, and redirects every other request
     * to the stub server. Returns its address.
     */
    protected String failing(String path, int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            byte[] bytes = body.getBytes();
            if (ex.getRequestURI().getPath().equals(path)) {
                // -1 tells HttpServer there is no body. A length of 0 would mean a chunked body
                // instead.
                ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                ex.getResponseBody().write(bytes);
            } else {
                // Every other path gets a 307 to the same path and query on the stub server, so
                // the app's other calls still work through a fault server.
                ex.getResponseHeaders().set("Location", API + ex.getRequestURI());
                ex.sendResponseHeaders(307, -1);
            }
            ex.close();
        });
        s.start();
        faultServers.add(s);
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    /** Runs the main looper's due tasks until condition holds; background calls post results there. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds. The 20 ms sleep between rounds leaves time for background
        // threads to post their results.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts AdManager, as MainActivity does, and waits until its config is known. */
    protected static AdManager startAdManager() {
        AdManager ads = AdManager.getInstance();
        // Uses Robolectric's application, the same one the activities run in.
        ads.init(org.robolectric.RuntimeEnvironment.getApplication());
        boolean[] ready = {false};
        ads.runWhenConfigReady(() -> ready[0] = true);
        waitFor(() -> ready[0]);
        return ads;
    }

    /**
     * A null target sets a static field. The field must be declared on type itself; an inherited
     * field is not found.
     */
    protected static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Looks only at fields declared on the runtime class itself, so a field from a superclass is
     * not found.
     */
    protected static Object getField(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** A catalog title as the stub serves it, without the fields the app reads from details. */
    protected static MediaItem item(String id, String title, int subjectType) {
        // Both images point at the stub server's placeholder, and the detail path is "".
        return new MediaItem(id, title, API + "/media/placeholder.png", API + "/media/placeholder.png",
                "2024", "Action", subjectType, "");
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static int count(Activity a, int recyclerId) {
        RecyclerView r = a.findViewById(recyclerId);
        return r.getAdapter().getItemCount();
    }

    /** The item view at position, after the pending layout has run. */
    protected static android.view.View cell(Activity a, int recyclerId, int position) {
        // Loops because the view holder exists only after a layout pass, which runs on the main
        // looper.
        waitFor(() -> ((RecyclerView) a.findViewById(recyclerId)).findViewHolderForAdapterPosition(position) != null);
        return ((RecyclerView) a.findViewById(recyclerId)).findViewHolderForAdapterPosition(position).itemView;
    }
}
