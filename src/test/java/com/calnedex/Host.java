/*
 * Static helpers that build the Robolectric environment the screens expect and let tests drive and
 * observe them. prepare makes AsyncTask work run in place, gives every sound media info, and binds
 * the billing component to a StandInBillingService. click and settle advance the paused main
 * looper, so posted work and animations run before the test asserts. snackbar, staticField and
 * offline read or change shared state. reset clears the process-wide image loader and snackbar
 * queue so no test inherits another's.
 */
package com.calnedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The host's part of a run, which the app's own code never does: the store's billing service and
 * the media info that Robolectric's players need; and the waits a test needs.
 */
public final class Host {
    private Host() {
    }

    /**
     * Registers the unpaid billing stand-in for the store's bind intent and media info for the
     * sounds; background tasks run in place.
     */
    public static StandInBillingService prepare(Application app) {
        // The background part of an AsyncTask runs on the calling thread instead of a pool, so it
        // is done once the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source gets a duration of 100000 ms and no preparation delay. This lets any
        // sound prepare without being registered one by one.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        StandInBillingService billing = new StandInBillingService(app);
        // Binds to this component receive this instance. It is returned so tests can mark items as
        // owned.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        return billing;
    }

    /** The image loader works on its own threads: waits until it has set the view's background. */
    public static void awaitBackground(View view) throws InterruptedException {
        // Waits at most 200 rounds of 25 ms, about 5 seconds, and then returns whether or not a
        // background was set, leaving the caller's assertion to fail. The sleep gives the loader's
        // threads time, and idling runs whatever they posted to the main thread.
        for (int i = 0; i < 200 && view.getBackground() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the main looper's clock run on. */
    public static void settle(long millis) {
        // Moves the paused clock forward by millis and runs every task that falls due. The idle
        // that follows runs anything those tasks posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ShadowLooper.idleMainLooper();
    }

    public static void click(View view) {
        view.performClick();
        // 200 ms covers the short delays and animations that click handlers post.
        settle(200);
    }

    public static void offline(Context context) {
        // With every network removed, the connectivity manager reports no active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
    }

    /** The text of the snackbar on show, or null. */
    public static String snackbar(Activity activity) {
        TextView text = (TextView) activity.findViewById(R.id.snackbar_text);
        // Returns null when no snackbar text view is in the activity's view tree.
        return text == null ? null : text.getText().toString();
    }

    /** The loader and the snackbar queue are process-wide singletons; each test starts them afresh. */
    public static void reset() throws Exception {
        // Destroying the loader lets the next screen initialise it afresh.
        ImageLoader.getInstance().destroy();
        Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        snackbars.setAccessible(true);
        // Clearing the design library's private static manager drops any queue left by an earlier
        // test, and the next snackbar creates a new one.
        snackbars.set(null, null);
    }

    public static Object staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Works only for static fields, since get is called with null. An unknown name throws
        // NoSuchFieldException.
        return field.get(null);
    }
}
