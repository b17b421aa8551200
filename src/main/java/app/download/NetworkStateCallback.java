/*
 * ConnectivityManager callback shared by two owners chosen by kind. With kind 0, availability,
 * capability changes and loss all call ApkDownloadService.onNetworkChanged on the service,
 * whichever network changed, while link property changes go to the superclass. With other kinds,
 * each event is posted to the NetStateModule's main as a NetworkEvent carrying the network and a
 * code: 3 available, 0 capabilities, 2 lost.
 */
package app.download;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.zenvelor.ApkDownloadService;
import com.zenvelor.NetStateModule;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

	public NetworkStateCallback(
		int i,
		Object module
	) {

		kind = i;
		this.module = module;
	}

	public final int kind;

	public final Object module;

	@Override
	public final void onAvailable(Network network) {
		switch (kind) {
			case 0:
				{
					ApkDownloadService intrinsics = (ApkDownloadService) module;
					ApkDownloadService.onNetworkChanged(intrinsics);

				}
				break;
			default:
				{
					NetStateModule module1 = (NetStateModule)module;
					// Events are queued on main with post instead of being handled on the
					// callback's own thread.
					module1.main.post(new NetworkEvent(network, module1, 3));
				}
		}

	}

	@Override
	public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {

		switch (kind) {
			case 0:
				{
					ApkDownloadService intrinsics = (ApkDownloadService) module;
					ApkDownloadService.onNetworkChanged(intrinsics);
				}
				break;
			default:
				{
					NetStateModule module1 = (NetStateModule)module;
					module1.main.post(new NetworkEvent(network, module1, 0));
				}
		}

	}

	@Override
	public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {

		switch (kind) {
			// Only kind 1 reports link property changes, with code 1; every other kind falls
			// through to the superclass.
			case 1:
				{
					NetStateModule module1 = (NetStateModule)module;
					module1.main.post(new NetworkEvent(network, module1, 1));
				}
				break;
			default:
				super.onLinkPropertiesChanged(network, linkProperties);
		}

	}

	@Override
	public final void onLost(Network network) {

		switch (kind) {
			case 0:
				{
					ApkDownloadService intrinsics = (ApkDownloadService) module;
					ApkDownloadService.onNetworkChanged(intrinsics);
				}
				break;
			default:
				{
					NetStateModule module1 = (NetStateModule)module;
					module1.main.post(new NetworkEvent(network, module1, 2));
				}
		}

	}

}
