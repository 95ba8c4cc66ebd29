// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), a device service
// no registry serves for support-library apps. A small stand-in written for this project.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
