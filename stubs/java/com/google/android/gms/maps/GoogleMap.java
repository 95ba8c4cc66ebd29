// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), a device service no
// registry serves for support-library apps. A small stand-in written for this project: it keeps
// the markers and the camera position, and passes long presses on its view to the listener.
// getMarkers() is not part of the real API; it is the stand-in's read-only view of the markers.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMapLongClickListener onMapLongClickListener;
    private boolean myLocationEnabled;
    // The view that draws this map, set by SupportMapFragment; redrawn when the markers change.
    View view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // The stand-in map draws no controls, so there is nothing for the padding to move.
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    // A long press at view pixel (x, y) of a w x h view stands for the point
    // (90 - 180 * y / h, 360 * x / w - 180).
    void longPress(float x, float y, int w, int h) {
        if (onMapLongClickListener != null && w > 0 && h > 0) {
            onMapLongClickListener.onMapLongClick(new LatLng(90.0 - 180.0 * y / h, 360.0 * x / w - 180.0));
        }
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
