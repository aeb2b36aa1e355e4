/*
 * Ties every server-backed test to one MusicPlatformServer per JVM, created lazily under the class
 * lock by ours(), and to the LocalBroadcast results that TaskController sends. A test's call goes
 * through TaskController to the server on the tasks' threads and comes back as a broadcast, which
 * await collects while idling the Robolectric main looper. The server, the result of the probe and
 * the phone counter are static, so every test class in the run shares them.
 */
package com.talromex.kuqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.response.BaseResponse;
import com.talromex.kuqi.controller.task.option.RegisterOptions;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.server.MusicPlatformServer;

/**
 * Shared help for Robolectric tests that talk to the stand-in music platform server.
 * <ul>
 * <li>{@link #server()}: the stand-in server, started in this process on config.xml's host and
 * port the first time (await does so too) unless something already answers there; use it for
 * Java calls such as {@code setPaid(true)} or {@code lastCode(phone)}. It fails when another
 * process, such as the README's standalone server, holds the port.</li>
 * <li>{@link #await(String, Runnable, int...)}: runs a call (usually a TaskController method, as
 * the screens call it) and idles the main looper until a LocalBroadcast of the action arrives with
 * one of the given EXTRA_EVENT values; with none given, 2, 3, 4, or a broadcast without an event.
 * Returns that Intent.</li>
 * <li>{@link #signIn()}: registers a new phone ({@link #newPhone()}) with password {@link #PASSWORD}
 * and logs it in.</li>
 * <li>{@link #event(Intent)}, {@link #reply(Intent)} and {@link #respCode(Intent)}: a broadcast's
 * EXTRA_EVENT (-1 when it has none), its EXTRA_RESPONSE and that response's respCode.</li>
 * <li>{@link #until(java.util.function.BooleanSupplier)}: idles the main looper until a condition
 * holds.</li>
 * </ul>
 * Billing stays unpaid unless a test calls {@code server().setPaid(true)}; such a test sets it back
 * to false in a finally block, as the server is shared by all tests.
 */
public final class TestSupport {

    /**
     * signIn registers and logs in with this value, and the password tests use it as the old
     * password they change from.
     */
    public static final String PASSWORD = "123456";
    /**
     * Upper bound for each await and until loop; a wait that runs past it fails the test.
     */
    private static final long TIMEOUT_MILLIS = 20000;
    /** Starts at random, so a long-running standalone server meets new phones on every run. */
    private static final AtomicInteger phones = new AtomicInteger(new Random().nextInt(90000000));
    /**
     * Null until ours() starts it; no method here stops it, so it serves the rest of the JVM's
     * tests.
     */
    private static MusicPlatformServer server;
    /**
     * Once the probe finds another listener this stays true, so ours() never probes again and
     * server stays null.
     */
    private static boolean otherAnswers;

    private TestSupport() {
    }

    public static MusicPlatformServer server() {
        // ours() starts the server when nothing listens yet; it returns false only when a foreign
        // listener holds the address.
        if (!ours()) {
            throw new IllegalStateException("Another process answers at " + TaskController.SERVER_ADDRESS
                    + ": stop it, this test calls the in-process stand-in server");
        }
        return server;
    }

    /** Starts the in-process server unless something already answers; true when ours runs. */
    static synchronized boolean ours() {
        // Probes only once: either outcome sets one of these two fields, so later calls return at
        // once. If starting throws, neither field is set and the next call probes again.
        if (server == null && !otherAnswers) {
            URI address = URI.create(TaskController.SERVER_ADDRESS);
            try (Socket probe = new Socket()) {
                // Connects with a 500 ms timeout; a successful connect means something already
                // listens there, so no server is started.
                probe.connect(new InetSocketAddress(address.getHost(), address.getPort()), 500);
                otherAnswers = true;
            } catch (IOException nothingAnswers) {
                try {
                    // Reached when the connect was refused or timed out; a start failure becomes
                    // an IllegalStateException that fails the calling test.
                    server = new MusicPlatformServer().startInBackground();
                } catch (Exception e) {
                    throw new IllegalStateException("Stand-in server did not start", e);
                }
            }
        }
        return server != null;
    }

    public static Intent await(String action, Runnable call, int... events) {
        // Called for its side effect, so the server is up before the call reaches it; the result
        // is ignored, which lets await also work against another process's server.
        ours();
        Context context = RuntimeEnvironment.getApplication();
        // Kept across passes, so every intent received so far, including earlier ones that did not
        // match, is checked again on each pass.
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        // Registered before call.run(), so a broadcast sent during the call itself is not missed.
        broadcasts.registerReceiver(receiver, new IntentFilter(action));
        try {
            call.run();
            // The deadline starts after the call returns, so the call's own time does not count
            // against the 20 s.
            long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
            while (System.currentTimeMillis() < end) {
                // Runs the work queued on the main looper, where LocalBroadcastManager's handler
                // delivers broadcasts; without this, received stays empty.
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent intent : received) {
                    int event = event(intent);
                    // With no events given, an intent without EXTRA_EVENT (event -1) or with 2, 3
                    // or 4 matches; otherwise only the listed values do. For example, await(a,
                    // call) skips an intent whose event is 1 and keeps waiting, while await(a,
                    // call, 1) returns it.
                    if (events.length == 0 ? event == -1 || event >= 2 && event <= 4
                            : Arrays.stream(events).anyMatch(e -> e == event)) {
                        return intent;
                    }
                }
                // The short sleep lets the tasks' background threads progress before the next
                // idle.
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and control falls through to fail().
            Thread.currentThread().interrupt();
        } finally {
            // Always unregistered, so receivers from earlier awaits do not pile up in the shared
            // LocalBroadcastManager.
            broadcasts.unregisterReceiver(receiver);
        }
        // fail throws AssertionError, so the null return below is never reached.
        fail("No " + action + " event " + Arrays.toString(events) + " within " + TIMEOUT_MILLIS + " ms");
        return null;
    }

    /** A phone never used before, registered and logged in; TaskController holds its session. */
    public static String signIn() {
        String phone = newPhone();
        Context context = RuntimeEnvironment.getApplication();
        TaskController controller = TaskController.getInstance();
        // Registration must succeed, so a phone the server already knows makes signIn fail here.
        Intent registered = await(TaskController.ACTION_REGISTER,
                () -> controller.register(context, new RegisterOptions(phone, PASSWORD)));
        assertEquals(TaskController.EVENT_TASK_SUCCEED, event(registered));
        // the login's own profile request is answered before a screen asks for the profile again
        Intent[] loggedIn = new Intent[1];
        // The login await runs inside the get-user-info await, whose receiver is therefore
        // registered first, so the profile broadcast that follows the login is caught even if it
        // arrives while the inner await is still idling.
        await(TaskController.ACTION_GET_USER_INFO, () -> loggedIn[0] =
                await(TaskController.ACTION_LOGIN, () -> controller.login(context, phone, PASSWORD)));
        assertEquals(TaskController.EVENT_TASK_SUCCEED, event(loggedIn[0]));
        return phone;
    }

    /** A phone number no account has yet. */
    public static String newPhone() {
        // %08d pads the counter to eight digits, so a counter value of 1234 gives 13900001234;
        // incrementAndGet gives each caller a distinct value.
        return String.format("139%08d", phones.incrementAndGet());
    }

    /** Idles the main looper until done holds (20 s at most), letting the tasks' threads run. */
    public static void until(BooleanSupplier done) {
        // The condition is checked before each idle, so a condition that already holds returns
        // without idling.
        for (long end = System.currentTimeMillis() + TIMEOUT_MILLIS; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Parks about 10 ms between idles so background threads can post their results.
            LockSupport.parkNanos(10_000_000);
        }
    }

    /** The respCode of a broadcast's EXTRA_RESPONSE. */
    public static String respCode(Intent intent) {
        // The explicit type argument makes reply return a BaseResponse; a broadcast without
        // EXTRA_RESPONSE gives null and so a NullPointerException here.
        return TestSupport.<BaseResponse>reply(intent).getRespCode();
    }

    public static int event(Intent intent) {
        // -1 is the default when the extra is absent, and await with no events treats it as a
        // result.
        return intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T reply(Intent intent) {
        // Unchecked cast: a wrong T surfaces as a ClassCastException where the caller uses the
        // result, not here.
        return (T) intent.getSerializableExtra(TaskController.EXTRA_RESPONSE);
    }
}
