/*
 * Checks ConnectionDetector.isConnectingToInternet against three states of the active network, set
 * on Robolectric's ConnectivityManager shadow. A connected Wi-Fi network gives true. A network
 * that is still connecting, and no active network at all, both give false.
 */
package com.bridaro.marta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDetectorTest {

    @Test
    public void onlyAConnectedActiveNetworkCounts() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectionDetector detector = new ConnectionDetector(context);

        // The same detector is used for all three cases, so it must query the manager on each call
        // rather than keep what it saw when it was built.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(detector.isConnectingToInternet());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(detector.isConnectingToInternet());

        // null stands for no network at all, and the detector must answer false rather than throw.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(detector.isConnectingToInternet());
    }
}
