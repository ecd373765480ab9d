// Stands in for GoogleMap of the Google Maps client, whose real one only delegates to Google Play
// services. As a renderer it writes the live markers and the camera target into a TextView.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    private final TextView view;
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, removed -> {
            markers.remove(removed);
            render();
        });
        markers.add(marker);
        render();
        return marker;
    }

    public void clear() {
        markers.clear();
        render();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        render();
    }

    /** Markers added and not yet removed, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The last camera move, or null before any. */
    public CameraUpdate getCamera() {
        return camera;
    }

    private void render() {
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) {
            text.append("Marker ").append(marker.getTitle() != null ? marker.getTitle() + " " : "")
                    .append("at ").append(marker.getPosition()).append('\n');
        }
        if (camera != null) {
            text.append("Camera at ").append(camera.getTarget()).append(", zoom ").append(camera.getZoom());
        }
        view.setText(text);
    }
}
