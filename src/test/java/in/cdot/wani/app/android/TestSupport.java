package in.cdot.wani.app.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.cdot.wani.app.android.sangatech.R;
import in.cdot.wani.stub.StandInServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Test plumbing: the stand-in server, the app pointed at it through AppConfig, network state, waiting. */
final class TestSupport {
    static final String PROVIDER_ID = StandInServer.DEFAULT_PROVIDER_ID;
    private static StandInServer server;

    static StandInServer server() {
        // Port 0 lets the system choose a free port, which port() reports later. The server is
        // never stopped here, so it stays up for every later test.
        if (server == null) server = StandInServer.start(0, PROVIDER_ID);
        return server;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the app at the stand-in server the way a user does: AppConfig's form, then Save (its URL check takes no "localhost"). */
    static void pointAppAtServer() {
        pointAppAt(server().port(), "/app/provider");
    }

    /** AppConfig's form with the provider at that port and path of this machine, then Save. */
    static void pointAppAt(int port, String path) {
        AppConfig config = Robolectric.buildActivity(AppConfig.class).setup().get();
        type(config, R.id.app_provider_url, "127.0.0.1:" + port + path);
        type(config, R.id.app_provider_id, PROVIDER_ID);
        click(config, "Save");
        // Save finishes the activity only when the settings are accepted, so a screen that is
        // still open means they were refused.
        assertTrue("AppConfig refused the settings", config.isFinishing());
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /** The active network has internet, validated or not (the default has no capabilities). */
    static void setInternet(boolean validated) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A new capability set starts empty. INTERNET is always added and VALIDATED only on
        // request, so false means connected but not validated.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * A missing label fails at once. After the click, idle runs whatever the click posted, so its
     * effects are complete when this returns.
     */
    static void click(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) fail("no view labelled " + label);
        view.performClick();
        idle();
    }

    static View find(View view, String label) {
        // This is a depth-first search for the first TextView, buttons included, whose text
        // matches label character for character.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle() {
        // Runs everything already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks and the server work meanwhile). */
    static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 30 s of wall time. At 20 ms a round, that is roughly 1500 checks before
        // the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity that anything in the app starts. */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        // A lambda cannot assign to a local variable, so a one-element array carries the intent
        // out. getNextStartedActivity consumes each intent, so each call returns the next one
        // started.
        waitUntil("an activity to start", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    private TestSupport() {
    }
}
