/*
 * Reports whether the device's active network is in the CONNECTED state, asking
 * ConnectivityManager afresh on each call.
 */
package com.bridaro.marta;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {
    private Context _context;

    public ConnectionDetector(Context context) {
        this._context = context;
    }

    public boolean isConnectingToInternet() {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)this._context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager, no active network, or any state other than CONNECTED, such as CONNECTING,
        // gives false.
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            }
        }

        return connected;
    }
}
