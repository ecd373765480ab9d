// Stands in for OnMapReadyCallback of the Google Maps client.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
