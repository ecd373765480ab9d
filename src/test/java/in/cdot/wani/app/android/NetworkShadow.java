/*
 * Robolectric shadow for android.net.Network whose openConnection opens the URL directly on the
 * host JVM and remembers it.
 */
package in.cdot.wani.app.android;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** The host's part the Robolectric Network lacks: openConnection over the (only) host network. Records the URL. */
@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    /**
     * Volatile so a URL written on the app's background thread is visible to the test thread that
     * reads it.
     */
    static volatile URL lastUrl;

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        lastUrl = url;
        return url.openConnection();
    }
}
