/*
 * Asks the system ConnectivityManager afresh on each call and keeps only the context it was given.
 */
package net.misaren.Dev.mhdjazmatiATgmail.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, checked before a request is sent.
 */
public class NetworkConnection {

    private final Context mContext;

    public NetworkConnection(Context context) {
        mContext = context;
    }

    public boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service the answer is offline rather than a crash.
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Having no active network, or one that is still connecting, counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
