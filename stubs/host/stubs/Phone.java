/*
 * Host part: Robolectric plays the phone. Here is what Android does and Robolectric doesn't: the
 * server stand-in is started and the app pointed at it, the billing stand-in is handed in for the
 * billing bind intent, the services the app starts are run, and time passes on the main looper
 * while background work (requests, image loading) goes on. As on a phone, where the billing service
 * binds long before a network answer comes, billing connects at bind time, not on a later post.
 */
package stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zaltetec.cards.churches.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    private static final long TIMEOUT_MILLIS = 15000;
    private static int startId;

    /** Starts the server stand-in and hands the billing stand-in in; call before the app's code runs. */
    public static void prepare(BillingStandIn billing) throws IOException {
        ServerStandIn.start();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    /** Opens the app from its launcher activity, as a user does. */
    public static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> false, 300);
        return controller;
    }

    /** Lets the phone run until done holds, at most a few seconds; returns whether it came. */
    public static boolean runUntil(Callable<Boolean> done) {
        return runUntil(done, TIMEOUT_MILLIS);
    }

    public static boolean runUntil(Callable<Boolean> done, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                runStartedServices();
                if (done.call()) {
                    return true;
                }
                Thread.sleep(10);
            } while (System.currentTimeMillis() < end);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null) {
                continue; // a bound service outside the app, such as billing
            }
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
        }
    }
}
