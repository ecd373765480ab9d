package in.cdot.wani.app.android;

/**This class represents the access point for the WANI client */

public class AccessPoint {
    private String id;
    private String name;
    private String address;
    private double latitude;
    private double longitude;
    private int flag;
    private String macId;
    private String description;

    public AccessPoint(String id, String name, String address, double latitude, double longitude, int flag, String macId, String description) {
        this.name = name;
        this.id = id;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.flag = flag;
        this.macId = macId;
        this.description = description;
    }

    public String getAddress() {
        return this.address;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }
    public int getFlag() {
        return this.flag;
    }
    public String getId() {
        return this.id;
    }
    public String getMacId () {
        return macId;
    }
}
