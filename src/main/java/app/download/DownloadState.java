package app.download;

import java.io.File;

/**
 * Every per-segment array has urls.length entries and is indexed by segment index.
 */
public final class DownloadState {

	public DownloadState(
		String[] strings,
		File file,
		long value,
		String sha,
		String version,
		int i
	) {

		urls = strings;
		this.file = file;
		size = value;
		this.sha = sha;
		this.version = version;
		index = i;
		int j = strings.length;
		count = j;
		String[] marks = new String[j];
		int m = 0;
		while (m < j) {

			marks[m] = "?";
			m += 1;

		}

		status = marks;
		attempts = new int[j];
		downloaded = new long[j];
		sizes = new long[j];
		finished = new boolean[j];
		started = new boolean[j];
		active = new boolean[j];
		// The strings parameter is reused for the errors array. urls keeps the caller's array.
		strings = new String[j];
		m = 0;
		while (m < j) {
			strings[m] = "";
			m += 1;
		}

		errors = strings;

	}

	public final String[] urls;

	public final File file;

	/**
	 * 0 or less means the size is not yet known.
	 */
	public volatile long size;

	public final String sha;

	public final String version;

	public volatile int index;

	public final int count;

	public final String[] status;

	public final int[] attempts;

	public final long[] downloaded;

	public final long[] sizes;

	public final boolean[] finished;

	public final boolean[] started;

	public final boolean[] active;

	public final String[] errors;

	public int attempts2;

	public volatile boolean stopped;

	/**
	 * Identity key for a download session.
	 */
	public final String key() {

		// A null version appears as "null" in the key.
		return file.getPath() + "|" + sha + "|" + version;

	}
}
