package app.download;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.zenvelor.NetStateModule;

/**
 * Runs on main: codes 3 available, 0 capabilities, 1 link properties and 2 lost, as
 * NetworkStateCallback posts them.
 */
public final class NetworkEvent implements Runnable {
	public NetworkEvent(Network network, NetStateModule module, int code) {
		this.network = network;
		this.module = module;
		this.code = code;
	}

	public final Network network;

	public final NetStateModule module;

	public final int code;

	@Override
	public final void run() {
		// A network that is gone has no capabilities, so both flags read false.
		NetworkCapabilities capabilities = null;
		try {
			ConnectivityManager manager = module.connectivityManager();
			if (manager != null) capabilities = manager.getNetworkCapabilities(network);
		}
		catch (Throwable unused) {
		}
		WritableMap eventMap = Arguments.createMap();
		eventMap.putString("event", code == 3 ? "available" : code == 0 ? "capabilities" : code == 1 ? "link" : "lost");
		eventMap.putBoolean("internet", capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
		eventMap.putBoolean("vpn", capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
		module.emit(eventMap);
	}
}
