// Stands in for Marker of the Google Maps client: a title and position drawn by the map until
// removed.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {

    /**
     * Title and position are fixed here; the real Marker also has setTitle and setPosition.
     */
    private final String title;
    private final LatLng position;
    private final Consumer<Marker> onRemove;

    /** onRemove is the map's hook that stops drawing this marker. */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.title = options.getTitle();
        this.position = options.getPosition();
        this.onRemove = onRemove;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
