package com.uk.sachikahani;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.StoryServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the backend stand-in, the main looper and the screen's text. */
public class TestSupport {
    private static StoryServer server;
    private static File served;

    /** Starts the backend stand-in with its own data on the port that R.string.server_url names. */
    public static void startServer() throws Exception {
        serve(new File("stubs/server/data"));
    }

    /** Has the backend stand-in serve this data folder from now on. */
    public static void serve(File dataDir) throws Exception {
        if (server != null && dataDir.equals(served)) return;
        if (server != null) server.stop();
        server = StoryServer.start(8089, dataDir);
        served = dataDir;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, letting the clock go by step, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Puts the mobile and wifi networks up or down. */
    public static void online(boolean on) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        NetworkInfo.DetailedState s = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        for (int t : new int[]{TYPE_MOBILE, TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(s, t, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The shown views of a screen, one a line: class, id and text. */
    public static String describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder(indent + view.getClass().getSimpleName());
        if (view.getId() > 0) out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof TextView) out.append(" \"").append(((TextView) view).getText()).append('"');
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return out.toString();
    }
}
