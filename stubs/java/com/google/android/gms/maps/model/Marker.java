// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model), a device service no
// registry serves for support-library apps. A small stand-in written for this project: a marker
// kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
