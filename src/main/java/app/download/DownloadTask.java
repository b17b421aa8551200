/*
 * Probes one download route, state.urls[index], and on success hands back its open stream
 * positioned at this segment's data. download checks the status, the content type, the
 * Content-Range start and the reported size, skips to the offset if the server sent the whole
 * body, then checks either the overlap bytes against mask or the zip signature. Every result,
 * stream or DownloadOutcome, is offered to the shared queue as Pair(index, result), and failures
 * leave a short code in state.errors[index]. service.startTime is refreshed on progress, and
 * state.stopped turns waits and exceptions into STOP.
 */
package app.download;

import android.os.SystemClock;

import com.zenvelor.ApkDownloadService;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import kotlin.Pair;
import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class DownloadTask implements Runnable {
	private static final int CHUNK = 65536;

	public final ApkDownloadService service;
	public final DownloadState state;
	public final int index;
	public final long last;
	public final byte[] mask;
	public final HttpURLConnection[] current;
	public final AtomicBoolean release;
	public final LinkedBlockingQueue queue;

	public DownloadTask(ApkDownloadService service, DownloadState state, int index, long last, byte[] mask,
			HttpURLConnection[] current, AtomicBoolean release, LinkedBlockingQueue queue) {
		this.service = service;
		this.state = state;
		this.index = index;
		this.last = last;
		this.mask = mask;
		this.current = current;
		this.release = release;
		this.queue = queue;
	}

	@Override
	public final void run() {
		Object res = download();
		// When release is already set, the stream's connection is disconnected here, but the
		// result is still queued.
		if (res instanceof DownloadStream && release.get()) ApkDownloadService.disconnectQuietly(((DownloadStream) res).connection);
		queue.offer(new Pair(Integer.valueOf(index), res));
	}

	// Returns a DownloadOutcome on failure, or the open DownloadStream positioned at this segment's data.
	private Object download() {
		HttpURLConnection connection = null;
		boolean keep = false;
		try {
			// This route's probe has started; a route that ignores Range waits for every route's.
			state.started[index] = true;
			// The request starts mask.length bytes before last so those bytes can be compared with
			// mask; with last 1000000 and a 16-byte mask, the request starts at 999984.
			long want = last - mask.length;
			connection = ApkDownloadService.openConnection(state.urls[index], want, current, index);
			if (connection == null) {
				state.errors[index] = "redirect";
				return DownloadOutcome.BAD;
			}
			// startTime is reset to the current elapsed time after each step that made network
			// progress.
			service.startTime = SystemClock.elapsedRealtime();
			int code = connection.getResponseCode();
			if (code != 200 && code != 206) {
				state.errors[index] = "h" + code;
				return DownloadOutcome.BAD;
			}
			String cType = connection.getContentType();
			if (StringsKt.contains(cType != null ? cType : "", "text/html", true)) {
				state.errors[index] = "html";
				return DownloadOutcome.BAD;
			}
			long range;
			if (code == 206) {
				// Captures the first byte position and the total, which may be "*" when the server
				// does not know it.
				Pattern cr = Pattern.compile("bytes\\s+(\\d+)-\\d+/(\\d+|\\*)");
				String ch = connection.getHeaderField("Content-Range"); if (ch == null) ch = "";
				Matcher matcher = cr.matcher(ch);
				Matcher m = matcher.find(0) ? matcher : null;
				if (m == null) {
					state.errors[index] = "range";
					return DownloadOutcome.BAD;
				}
				// A start other than the requested offset would misalign the data, so the route
				// fails.
				if (Long.parseLong(m.group(1)) != want) {
					state.errors[index] = "range";
					return DownloadOutcome.BAD;
				}
				String total = m.group(2);
				// Parse the total size; "*", overflow or malformed text leave it unknown (0).
				Long parsed = null;
				// Accumulates the value as a negative number so Long.MIN_VALUE fits, checking for
				// overflow before each multiply and subtract; "1234" ends as result -1234 and
				// parsed 1234.
				int length = total.length();
				if (length != 0) {
					char first = total.charAt(0);
					long limit = -Long.MAX_VALUE;
					int pos = 0;
					boolean negative = false;
					boolean valid = true;
					if (first < '0') {
						if (length == 1) valid = false;
						else if (first == '+') pos = 1;
						else if (first == '-') {
							limit = Long.MIN_VALUE;
							pos = 1;
							negative = true;
						}
						else valid = false;
					}
					long limitBeforeMul = -256204778801521550L;
					long result = 0L;
					while (valid && pos < length) {
						int digit = Character.digit((int) total.charAt(pos), 10);
						if (digit < 0) {
							valid = false;
							break;
						}
						if (result < limitBeforeMul) {
							if (limitBeforeMul != -256204778801521550L) {
								valid = false;
								break;
							}
							limitBeforeMul = limit / 10;
							if (result < limitBeforeMul) {
								valid = false;
								break;
							}
						}
						result *= 10;
						if (result < limit + digit) {
							valid = false;
							break;
						}
						result -= digit;
						pos++;
					}
					if (valid) parsed = negative ? result : -result;
				}
				range = parsed != null ? parsed : 0L;
				// A 206 body already begins at want, so nothing is skipped.
				want = 0;
			}
			else {
				// A 200 body is the whole file; an unknown length (-1) counts as 0.
				range = connection.getContentLengthLong();
				if (range < 0) range = 0;
				if (want > 0) {
					// The server ignored the range; only go on once every route's probe has started.
					boolean allStarted = true;
					Iterable indices = RangesKt.until(0, state.count);
					if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
						IntIterator it = (IntIterator) indices.iterator();
						while (it.hasNext()) {
							if (!state.started[it.nextInt()]) {
								allStarted = false;
								break;
							}
						}
					}
					if (!allStarted) {
						state.errors[index] = "norange";
						return DownloadOutcome.BAD;
					}
				}
				else want = 0;
			}
			// A size that differs from the known one is recorded under this index; once every
			// route has recorded one, this route's value is adopted, sizes is cleared and NET is
			// returned. With size 100 and three routes reporting 120, the first two fail with
			// "size" and the third sets size to 120.
			if (range > 0 && state.size > 0 && range != state.size) {
				synchronized (state) {
					state.sizes[index] = range;
					boolean all = true;
					for (long s : state.sizes) if (s <= 0) { all = false; break; }
					if (all) {
						state.size = range;
						Arrays.fill(state.sizes, 0);
						return DownloadOutcome.NET;
					}
				}
				state.errors[index] = "size";
				return DownloadOutcome.BAD;
			}
			// The first route to learn a positive size sets it for the session.
			if (state.size <= 0 && range > 0) state.size = range;
			InputStream raw = connection.getInputStream();
			byte[] oBuf = new byte[CHUNK], mBuf = new byte[mask.length];
			int toRead, have, got;
			// Skip up to this segment's offset when the body starts at the beginning.
			while (want > 0) {
				// Reads at most CHUNK bytes at a time; skipping 150000 bytes takes reads of 65536,
				// 65536 and 18928 when each read returns in full.
				toRead = (int)Math.min(want, CHUNK);
				got = raw.read(oBuf, 0, toRead);
				if (got < 0) {
					state.errors[index] = "io";
					return DownloadOutcome.NONE;
				}
				want -= got;
				service.startTime = SystemClock.elapsedRealtime();
				if (state.stopped) return DownloadOutcome.STOP;
			}
			InputStream in;
			if (mask.length != 0) {
				have = 0;
				// read may return fewer bytes than asked, so the loop repeats until mBuf is full.
				while (have < mask.length) {
					got = raw.read(mBuf, have, mask.length - have);
					if (got < 0) {
						state.errors[index] = "io";
						return DownloadOutcome.NONE;
					}
					have += got;
				}
				if (!Arrays.equals(mBuf, mask)) {
					state.errors[index] = "diff";
					return DownloadOutcome.DIFF;
				}
				in = raw;
			}
			else {
				// An APK is a zip file and starts with "PK".
				BufferedInputStream buf = new BufferedInputStream(raw, CHUNK);
				// Marking before the two reads lets reset put the signature bytes back, so the
				// caller reads the file from its first byte.
				buf.mark(4);
				int b0 = buf.read(), b1 = buf.read();
				if (b0 < 0 || b1 < 0) {
					state.errors[index] = "io";
					return DownloadOutcome.NONE;
				}
				if (b0 != 0x50 || b1 != 0x4b) {
					state.errors[index] = "notapk";
					return DownloadOutcome.BAD;
				}
				buf.reset();
				in = buf;
			}
			service.startTime = SystemClock.elapsedRealtime();
			state.errors[index] = "";
			// keep stops the finally block from disconnecting the connection that the returned
			// DownloadStream now owns.
			keep = true;
			return new DownloadStream(index, connection, in);
		} catch (Throwable t) {
			// Errors thrown after a stop request are reported as STOP rather than as network
			// failures.
			if (state.stopped) return DownloadOutcome.STOP;
			state.errors[index] = t instanceof SSLException        ? "tls" :
				t instanceof UnknownHostException  ? "dns" :
				t instanceof SocketTimeoutException? "timeout" :
				t instanceof ConnectException      ? "conn" : "io";
			return DownloadOutcome.NONE;
		} finally {
			// Every path that does not return a stream, exceptions included, closes its connection
			// here.
			if (!keep) ApkDownloadService.disconnectQuietly(connection);
		}
	}
}
