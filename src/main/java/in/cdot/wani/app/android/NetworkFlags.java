/*
 * Global switches that WaniTokenTask reads on each run.
 */
package in.cdot.wani.app.android;

public class NetworkFlags {
    // When false, no WANI token is sent and the hotspot landing page is used instead
    public static boolean certWaniEnabled = true;

    // Sends the token to the local server instead of the captive portal URL
    public static boolean localServerEnabled = false;
}
