// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), a device service no
// registry serves for support-library apps. A small stand-in written for this project: the
// camera position a move leads to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
