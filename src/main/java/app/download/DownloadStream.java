package app.download;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A successful segment result. It owns the open connection, and stream starts at the segment's
 * data.
 */
public final class DownloadStream {

	public DownloadStream(
		int i,
		HttpURLConnection connection,
		InputStream stream
	) {

		index = i;
		this.connection = connection;
		this.stream = stream;
	}

	public final int index;

	public final HttpURLConnection connection;

	public final InputStream stream;

}
