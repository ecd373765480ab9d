/*
 * Holds one access point's SSID, BSSID, cpUrl, coordinates, signal level, status and description.
 * The constructor sets every field once and the getters only read them. No setter exists, so a
 * change needs a new instance.
 */
package in.cdot.wani.app.android;

/**This class represents the access point for the WANI client */

public class AccessPoint {
    private String ssid;
    private String bssid;
    private String cpUrl;
    private double latitude;
    private double longitude;
    private int signalLevel;
    private String status;
    private String description;

    /**
     * Stores each argument as given, with no null or range check. Note that ssid comes before
     * bssid in the parameter list, so swapped String arguments still compile.
     */
    public AccessPoint(String ssid, String bssid, String cpUrl, double latitude, double longitude, int signalLevel, String status, String description) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.cpUrl = cpUrl;
        this.latitude = latitude;
        this.longitude = longitude;
        this.signalLevel = signalLevel;
        this.status = status;
        this.description = description;
    }

    public String getCpUrl() {
        return this.cpUrl;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getBssid() {
        return this.bssid;
    }

    public String getDescription() {
        return this.description;
    }
    public int getSignalLevel() {
        return this.signalLevel;
    }
    public String getSsid() {
        return this.ssid;
    }
    public String getStatus () {
        return status;
    }
}
