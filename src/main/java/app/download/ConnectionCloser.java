/*
 * Runnable that disconnects a list of HttpURLConnection objects: kind 0 does it inline, and any
 * other kind hands the list to ApkDownloadService.disconnectAll.
 */
package app.download;

import com.zenvelor.ApkDownloadService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class ConnectionCloser implements Runnable {
	public ConnectionCloser(ArrayList arrayList, int i) {
		kind = i;
		connections = arrayList;
	}

	public final int kind;

	public final ArrayList connections;

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				{
					int i = 0;

					for (int size = connections.size(); i < size; i++) {
						HttpURLConnection connection = (HttpURLConnection)connections.get(i);
						// Any Throwable is swallowed so one failing connection does not stop the
						// rest from closing.
						try {

							connection.disconnect();

						}
						catch (Throwable unused) {
						}

					}
				}

				break;
			default:
				ApkDownloadService.disconnectAll(connections);


		}
	}

}
