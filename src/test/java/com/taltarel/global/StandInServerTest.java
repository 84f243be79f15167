package com.taltarel.global;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.taltarel.global.ssp.common.network.CentralProcessor;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import sspserver.SspServerStandIn;

/** Starts the stand-in SSP server for each test and points the SDK at it. */
public abstract class StandInServerTest {
    protected SspServerStandIn server;
    protected final List<String> events = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, so tests don't clash over one.
        server = SspServerStandIn.start(0);
        // Each test has its own port, so the address is set again before every test.
        System.setProperty(CentralProcessor.SERVER_URL_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stops the server, so that requests find it down. */
    protected void serverDown() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses the real clock, since the looper's clock only moves when a test
        // advances it.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Idling runs callbacks that network threads have posted to the main looper; the short
            // sleep gives those threads time to finish.
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForEvent(String event) {
        waitFor(() -> events.contains(event));
    }

    /** Runs the steps on a thread of their own, as Unity's scripts do, while the main looper goes on. */
    public static void onUnityThread(Runnable steps) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread unity = new Thread(() -> {
            try {
                steps.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        unity.start();
        // waitFor keeps the main looper running while the thread works, so tasks it posts and
        // awaits through UnitySyncTask can run instead of blocking forever.
        waitFor(() -> !unity.isAlive());
        // Runs whatever the thread posted last without waiting on it.
        shadowOf(getMainLooper()).idle();
        // A throw on the thread would otherwise be lost; it is rethrown here so the test fails.
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    /** The views of the given type under root, in layout order. */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order and depth-first: root comes before its children, and children come in index
        // order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
