// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), a device
// service no registry serves for support-library apps. A small stand-in written for this
// project: only the SUCCESS code the app compares against.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
