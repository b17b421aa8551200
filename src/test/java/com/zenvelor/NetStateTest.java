/*
 * Checks that default-network callbacks reach JS as "netState" events carrying internet and vpn
 * flags, and that invalidate unregisters the callback. The test drives the registered callback
 * directly rather than changing the network.
 */
package com.zenvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import app.download.NetworkStateCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Default-network changes reach JS as "netState" events. */
@RunWith(RobolectricTestRunner.class)
public class NetStateTest {
    @Test
    public void networkChangesReachJsUntilInvalidate() throws Exception {
        Host host = new Host(false);
        assertEquals("NetState", host.netState.getName());
        ConnectivityManager cm = host.connectivity();
        // Internet is given first, so the first three events report internet true.
        host.giveInternet();
        Network network = cm.getActiveNetwork();
        NetworkStateCallback callback = null;
        for (ConnectivityManager.NetworkCallback registered : shadowOf(cm).getNetworkCallbacks()) {
            // Each registered callback is cast, so one of another type would throw; with no kind 1
            // callback, callback stays null and the call below fails.
            if (((NetworkStateCallback) registered).kind == 1) callback = (NetworkStateCallback) registered;
        }
        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, cm.getNetworkCapabilities(network));
        callback.onLinkPropertiesChanged(network, cm.getLinkProperties(network));
        // Runs whatever the callbacks posted to the main looper before the events are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Capabilities are cleared before onLost, so that event reports internet false.
        shadowOf(cm).setNetworkCapabilities(network, null);
        callback.onLost(network);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // Each event becomes name, kind, internet and vpn, for example "netState lost false
        // false".
        for (Map<String, Object> event : host.events) names.add(event.get("event:") + " " + event.get("event") + " " + event.get("internet") + " " + event.get("vpn"));
        assertEquals(List.of("netState available true false", "netState capabilities true false",
                "netState link true false", "netState lost false false"), names);

        host.netState.invalidate();
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(callback));
    }
}
