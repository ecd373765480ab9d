// Stands in for BitmapDescriptor of the Google Maps client: an opaque marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
