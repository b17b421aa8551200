/*
 * Downloads an APK update inside a foreground service by trying several URLs (routes) for the same
 * file and resuming any partial file already on disk. onStartCommand builds a DownloadState from
 * the intent extras, takes a partial wake lock and starts a background thread running
 * SwitchRunnable with that state. download tests the unfinished routes with staggered DownloadTask
 * threads that report through a queue, then hands the first stream delivered to transferLoop,
 * which appends to the file and returns a DownloadOutcome; verify checks the SHA-256 afterwards.
 * The task, networkEpoch and connection fields are shared with onNetworkChanged, onDestroy and
 * onStartCommand, which stop the download or abort its connections from other threads, and
 * waitForSignal and wakeWaiters share the monitor. Progress flows through reportProgress into
 * publishStatus and the ongoing notification.
 */
package com.zenvelor

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build.VERSION.SDK_INT
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import app.download.DelegateMapper
import app.download.DownloadOutcome
import app.download.DownloadState
import app.download.DownloadStream
import app.download.DownloadTask
import app.download.NetworkStateCallback
import app.tasks.SwitchRunnable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Multi-route APK download. Progress is kept on disk, shown as one foreground-service notification and
 *  published to the status listener. */
class ApkDownloadService : Service() {
    /**
     * Lock for waitForSignal and wakeWaiters; a thread sleeping in waitForSignal is woken early by
     * a network change, by onDestroy, onTimeout or a new start.
     */
    val monitor = Any()
    /**
     * Partial wake lock taken in onStartCommand with a six-hour cap and no reference counting, so
     * one release in onDestroy frees it.
     */
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * The current download; it is replaced on each new start, and its stopped flag is the
     * cancellation signal read by download, transferLoop and verify.
     */
    @JvmField @Volatile var task: DownloadState? = null
    /**
     * Used to recognise a duplicate start request while a download is still running, and joined
     * for up to 3 s before a replacement starts.
     */
    @Volatile var downloadThread: Thread? = null
    /**
     * Connection of the winning route while transferLoop reads from it, kept here so
     * cancelConnections can abort a blocking read from another thread.
     */
    @Volatile var activeConnection: HttpURLConnection? = null
    /**
     * Probe slots for the current download call, indexed by route and filled by openConnection;
     * null outside the probing phase.
     */
    @Volatile var connections: Array<HttpURLConnection?>? = null
    /**
     * Set when probing starts; the 20-second overall probe deadline in download is measured from
     * it.
     */
    @JvmField @Volatile var startTime = 0L
    /**
     * Last value returned by networkState(); onNetworkChanged compares against it so callbacks
     * that change neither the network nor its VPN status are ignored.
     */
    var networkState = ""
    /**
     * Incremented on each real network change; download captures it at entry and any later
     * difference turns the result into NET.
     */
    @Volatile var networkEpoch = 0
    var networkCallback: NetworkStateCallback? = null
    /**
     * Time of the last notification update; together with notificationText it limits notification
     * updates to changed text at most once per second unless forced.
     */
    var lastNotificationTime = 0L
    var notificationText = ""
    /**
     * Time of the last status publish, used by reportProgress to drop unforced reports that come
     * within 1000 ms of it.
     */
    var lastNotifyTime = 0L
    /**
     * Smoothed throughput in bytes per second, reset to 0 when a transfer starts and in skipRoute;
     * published only while the status is "downloading".
     */
    @Volatile var speedBps = 0L
    /**
     * Checked before every read in transferLoop, which then returns SWITCH; an I/O error while it
     * is set also maps to SWITCH.
     */
    @JvmField @Volatile var switchRequested = false
    /**
     * Time of the last speed-based switch, so transferLoop switches for slow speed at most once
     * per 120 s across all routes.
     */
    var lastSwitchTime = 0L

    companion object {
        /** Retry delays in ms. */
        @JvmField val retryDelays = longArrayOf(1000, 2000, 4000, 7000, 12000, 20000)
        /** Latest downloader status, replayed to new listeners. */
        @Volatile var lastStatus: Map<String, Any>? = null
        /**
         * Receives every status map published; anything it throws is swallowed in publishStatus.
         */
        @JvmField @Volatile var progressListener: DelegateMapper? = null
        /** Currently running service, if any. */
        @JvmField @Volatile var instance: ApkDownloadService? = null

        /**
         * Disconnects each non-null connection and ignores failures so one broken connection does
         * not stop the rest; callers run it on a helper thread.
         */
        @JvmStatic
        fun disconnectAll(connections: List<HttpURLConnection?>) {
            for (connection in connections) {
                if (connection != null) {
                    try { connection.disconnect() } catch (_: Throwable) {}
                }
            }
        }

        /** Resets the per-route state and aborts the open connections when the default network changes. */
        @JvmStatic
        fun onNetworkChanged(service: ApkDownloadService) {
            // Compares the fresh network identity against the stored one to skip callbacks that
            // change nothing.
            val current = service.networkState()
            if (current == service.networkState) return
            service.networkState = current
            // Bumping the epoch makes the running download and any probes started under the old
            // value end with NET.
            service.networkEpoch++
            val state = service.task
            if (state != null) {
                // Only unfinished routes are reset to the unknown status "?" with their errors
                // cleared, so routes already finished keep their verdict.
                for (route in 0 until state.count) {
                    if (!state.finished[route]) {
                        state.status[route] = "?"
                        state.errors[route] = ""
                    }
                }
                // Per-route probe flags, sizes and active marks are cleared and the route index
                // goes back to 0, so the next round starts from the first route.
                Arrays.fill(state.started, false)
                Arrays.fill(state.sizes, 0L)
                Arrays.fill(state.active, false)
                state.index = 0
            }
            // Aborting the connections makes blocked reads fail quickly, and waking the waiters
            // lets a thread sleeping in waitForSignal react at once.
            service.cancelConnections()
            service.wakeWaiters()
        }

        /**
         * Used when a stream arrives after probing has already been stopped, so its connection is
         * closed instead of leaking.
         */
        @JvmStatic
        fun disconnectQuietly(connection: HttpURLConnection?) {
            if (connection != null) {
                try { connection.disconnect() } catch (_: Throwable) {}
            }
        }

        /** Opens [url], following up to six redirects by hand; returns null when a redirect has no target. */
        @JvmStatic
        @Throws(IOException::class)
        fun openConnection(url: String, offset: Long, connections: Array<HttpURLConnection?>, slot: Int): HttpURLConnection? {
            var location = url
            // At most six requests are made; if all six answer with a redirect, the loop ends and
            // null is returned.
            for (attempt in 0 until 6) {
                val connection = URL(location).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 12000
                connection.useCaches = false
                // Redirects are followed by hand so every hop gets the same headers, including
                // Range, and is stored in the slot where it can be aborted.
                connection.instanceFollowRedirects = false
                // Identity encoding keeps the bytes received equal to the file bytes, so the
                // resume offset and the expected size stay correct.
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.setRequestProperty("Cache-Control", "no-cache, no-store")
                connection.setRequestProperty("Connection", "close")
                connection.setRequestProperty("User-Agent", "okhttp/4.12.0")
                // Range is sent only when resuming; an offset of 1000 asks for "bytes=1000-".
                if (offset > 0L) connection.setRequestProperty("Range", "bytes=$offset-")
                // Stored before responseCode, which performs the request, so cancelConnections can
                // disconnect the connection while it blocks.
                connections[slot] = connection
                val code = connection.responseCode
                // Any code outside 300-399, errors included, goes back to the caller to judge.
                if (code < 300 || code >= 400) return connection
                val redirect = connection.getHeaderField("Location") ?: break
                // Resolves a relative Location header against the URL that produced it.
                location = URL(URL(location), redirect).toString()
                connection.disconnect()
            }
            return null
        }

        @JvmStatic
        fun writeMeta(state: DownloadState) {
            val target = state.file
            target.parentFile?.mkdirs()
            // The sidecar file sits next to the target with ".meta" appended and holds the hash
            // and version separated by "|".
            val meta = File(target.path + ".meta")
            val id = "${state.sha}|${state.version}"
            var previousId: String? = null
            try { if (meta.exists()) previousId = meta.readText() } catch (_: Throwable) {}
            // A partial file written for another hash or version is deleted so it is not resumed;
            // if the sidecar cannot be read, previousId stays null and the file is kept.
            if (previousId != null && previousId != id) target.delete()
            try { FileOutputStream(meta).use { it.write(id.toByteArray(Charsets.UTF_8)) } } catch (_: Throwable) {}
        }

        @JvmStatic
        fun publishStatus(w: Map<String, Any>) {
            // Stored before the listener is called so a listener attached later can be replayed
            // the latest status.
            lastStatus = w
            try { progressListener?.invoke(w) } catch (_: Throwable) {}
        }
    }

    /**
     * Looked up on each access; the safe cast yields null when the service is unavailable.
     */
    val connectivityManager: ConnectivityManager?
        get() = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /** Identifies the current default network and whether it runs over a VPN. */
    fun networkState(): String = try {
        // Yields "none" without an active network, otherwise the network's string form followed by
        // "|true" or "|false" for VPN transport, and "?" if the lookup throws.
        val network = connectivityManager?.activeNetwork
        if (network == null) "none" else {
            val vpn = try {
                val manager = connectivityManager
                val current = manager?.activeNetwork
                manager != null && current != null &&
                    manager.getNetworkCapabilities(current)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            } catch (_: Throwable) { false }
            "$network|$vpn"
        }
    } catch (_: Throwable) { "?" }

    /**
     * Publishes the status at most once per second unless force is set, then updates the progress
     * notification under its own throttle.
     */
    fun reportProgress(state: DownloadState, status: String, reason: String, force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastNotifyTime < 1000) return
        lastNotifyTime = now
        // Position comes from the file length on disk, so it includes bytes written in earlier
        // sessions.
        val received = try { state.file.length() } catch (_: Throwable) { 0L }
        val parts = StringBuilder()
        // Per-route megabytes with one decimal in a comma-separated list; 1572864 bytes becomes
        // "1.5".
        state.downloaded.forEachIndexed { index, bytes ->
            if (index > 0) parts.append(",")
            parts.append(String.format(Locale.US, "%.1f", bytes / 1_048_576.0))
        }
        val map = mapOf<String, Any>(
            "state" to status,
            "reason" to reason,
            "pos" to received.toDouble(),
            "total" to state.size.toDouble(),
            "bps" to (if (status == "downloading") speedBps else 0L).toDouble(),
            "route" to state.index, "routes" to state.count,
            "status" to state.status.joinToString(), "fails" to state.attempts.joinToString(),
            "mb" to parts.toString(), "why" to state.errors.joinToString()
        )
        publishStatus(map)
        // For 30 MB received of 120 MB this gives 25; it is capped at 100 and is 0 when the size
        // is unknown.
        val integerPercent = if (state.size > 0) (received * 100 / state.size).toInt().coerceAtMost(100) else 0
        val notice = when (status) {
            "waiting" -> when (reason) {
                "net" -> "\u0645\u0646\u062a\u0638\u0631\u0650 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u2014 ${integerPercent}\u066a \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a"
                "disk" -> "\u062d\u0627\u0641\u0638\u0647\u200c\u06cc \u06af\u0648\u0634\u06cc \u067e\u0631 \u0627\u0633\u062a \u2014 ${integerPercent}\u066a \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a"
                else -> "\u062f\u0631 \u062d\u0627\u0644 \u0627\u062a\u0635\u0627\u0644 \u2014 ${integerPercent}\u066a \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a"
            }
            "verifying" -> "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0641\u0627\u06cc\u0644"
            else -> "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u2014 ${integerPercent}\u066a"
        }
        // The notification changes only when its text differs, which covers percent changes, and
        // not for the terminal states done and badfile.
        if (notice != notificationText && (force || now - lastNotificationTime >= 1000) &&
            status != "done" && status != "badfile") {
            lastNotificationTime = now
            notificationText = notice
            try {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Uses the same id as startForeground so it replaces the foreground notification;
                // the bar is indeterminate while the size is unknown.
                manager.notify(4714, buildNotification(notice, integerPercent, state.size <= 0))
            } catch (_: Throwable) {}
        }
    }

    /** Disconnects the active and all probe connections off the calling thread. */
    fun cancelConnections() {
        // Both fields are read once into locals because other threads may change them.
        val active = activeConnection
        val parallel = connections
        val all = ArrayList<HttpURLConnection?>((active?.let { listOf(it) } ?: emptyList()) +
                (parallel?.toList() ?: emptyList()))
        if (all.isEmpty()) return
        Thread { disconnectAll(all) }.start()
    }

    /** Runs on the download thread. Returns the next transfer decision. */
    fun download(state: DownloadState): DownloadOutcome {
        // Captured once so a network change during probing or transfer can be detected.
        val epoch = networkEpoch
        // The current file length is the resume offset passed to every probe and to transferLoop.
        val existing = state.file.length()
        // The tail of the partial file is handed to every probe.
        val tailLength = minOf(existing, 4096L).toInt()
        val tail = ByteArray(tailLength)
        if (tailLength > 0) {
            try {
                RandomAccessFile(state.file, "r").use { raf ->
                    raf.seek(existing - tailLength); raf.readFully(tail)
                }
            } catch (_: Throwable) { return DownloadOutcome.NONE }
        }
        // Candidates start at the current route and wrap; with 4 routes and index 2 the order is
        // 2, 3, 0, 1, minus finished routes.
        val candidates = (0 until state.count).map { (state.index + it) % state.count }
            .filter { !state.finished[it] }
        val decision: Any = if (candidates.isNotEmpty()) {
            // Probe the routes one after another, two seconds apart, and take the first that delivers a stream.
            val probes = arrayOfNulls<HttpURLConnection>(state.count)
            connections = probes
            // Each DownloadTask posts one pair of its route and its result into this queue.
            val results = LinkedBlockingQueue<Pair<Int, Any>>()
            val stop = AtomicBoolean(false)
            var probeFallback: Any = DownloadOutcome.NONE
            var result: Any = DownloadOutcome.NONE
            var winnerConnection: HttpURLConnection? = null
            startTime = SystemClock.elapsedRealtime()
            var nextProbeAt = 0L; var started = 0; var received = 0
            try {
                while (true) {
                    if (state.stopped) { result = DownloadOutcome.STOP; break }
                    if (epoch != networkEpoch) { result = DownloadOutcome.NET; break }
                    val tick = SystemClock.elapsedRealtime()
                    // The first probe starts at once because nextProbeAt begins at 0; later ones
                    // follow 2 s apart.
                    if (started < candidates.size && tick >= nextProbeAt) {
                        val route = candidates[started++]
                        Thread(DownloadTask(this, state, route, existing, tail, probes, stop, results), "apk-dl-r$route")
                            .apply { isDaemon = true }.start()
                        nextProbeAt = tick + 2000
                    }
                    // Waits until the next probe is due, clamped to 20-250 ms; with 1500 ms left
                    // it waits 250, with 5 ms left it waits 20.
                    val pollTimeout = if (started < candidates.size)
                        (nextProbeAt - tick).let { if (it < 20) 20L else if (it > 250) 250L else it }
                    else 250L
                    val first = results.poll(pollTimeout, TimeUnit.MILLISECONDS)
                    if (first != null) {
                        received++
                        val route = first.first; val value = first.second
                        if (value is DownloadStream) {
                            // A stream that arrives after stopping is closed and counted as STOP
                            // instead of being used.
                            if (stop.get() || state.stopped) {
                                disconnectQuietly(value.connection)
                                result = DownloadOutcome.STOP
                            } else {
                                winnerConnection = value.connection
                                result = value
                            }
                            break
                        }
                        if (value == DownloadOutcome.NET || value == DownloadOutcome.STOP) { result = value; break }
                        // DIFF marks the route both active and bad and sets the fallback to BAD;
                        // other failures mark it bad and raise the fallback to BAD only for a BAD
                        // result.
                        if (value == DownloadOutcome.DIFF) {
                            state.active[route] = true; state.status[route] = "bad"
                            state.attempts[route]++; probeFallback = DownloadOutcome.BAD
                        } else { state.status[route] = "bad"; state.attempts[route]++
                            probeFallback = if (value == DownloadOutcome.BAD) DownloadOutcome.BAD else probeFallback }
                        reportProgress(state, "waiting", "connect", true)
                        // After a failure the next candidate is started on the next pass instead
                        // of waiting out the 2 s gap.
                        if (started < candidates.size) nextProbeAt = 0
                        // Once every candidate has started and answered, the collected fallback
                        // becomes the result.
                        if (received >= started && started >= candidates.size) { result = probeFallback; break }
                    }
                    // When all probes are running and 20 s have passed since probing began, routes
                    // that never reached "ok" are marked bad and the round ends with NONE.
                    if (started >= candidates.size && SystemClock.elapsedRealtime() - startTime > 20000) {
                        for (index in 0 until started) {
                            val route = candidates[index]
                            if (state.status[route] != "ok") state.status[route] = "bad"
                        }
                        result = DownloadOutcome.NONE; break
                    }
                }
            } finally {
                // The winner's connection is left open because transferLoop still reads from it;
                // the others are closed on a helper thread.
                stop.set(true); connections = null
                // Close the remaining probe connections off this thread.
                val closing = ArrayList<HttpURLConnection>()
                for (route in 0 until state.count) probes[route]?.let { if (it !== winnerConnection) closing.add(it) }
                if (closing.isNotEmpty()) Thread { disconnectAll(closing) }.start()
            }
            result
        } else DownloadOutcome.BAD
        if (decision !is DownloadStream) {
            // Short-circuiting means attempts2 is counted only when some route is not active and
            // some route has the "diff" error; on the second such round the file is deleted and
            // those errors cleared.
            if (state.active.any { !it } && state.errors.any { it == "diff" } && ++state.attempts2 >= 2) {
                state.file.delete(); Arrays.fill(state.active, false)
                state.attempts2 = 0
                for (route in 0 until state.count) if (state.errors[route] == "diff") state.errors[route] = ""
            }
            // When every route is marked active, the partial file is discarded and all routes are
            // reopened, so the next round starts from zero.
            if (state.active.all { it }) {
                state.file.delete(); Arrays.fill(state.active, false); Arrays.fill(state.finished, false)
                state.attempts2 = 0
            }
            // A stop or network change overrides whatever the probes decided.
            if (state.stopped) return DownloadOutcome.STOP
            if (epoch != networkEpoch) return DownloadOutcome.NET
            return decision as DownloadOutcome
        }

        val winner = decision
        val index = winner.index
        // The winning route becomes the starting route for later rounds, and the failure counter
        // is reset.
        state.index = index; state.attempts2 = 0
        val connection = winner.connection
        val stream = winner.stream
        activeConnection = connection
        return transferLoop(state, existing, index, epoch, connection, stream)
    }

    /** Streams bytes to the file and reports progress/throughput. */
    private fun transferLoop(state: DownloadState, start: Long, route: Int, epoch: Int,
                             conn: HttpURLConnection, stream: InputStream): DownloadOutcome {
        var file: RandomAccessFile? = null
        var received = 0L
        try {
            // Seeks to the resume offset so new bytes are written after the existing ones.
            val raf = RandomAccessFile(state.file, "rw"); file = raf; raf.seek(start)
            val buf = ByteArray(65536); var len: Int
            // The signature check applies only when the file was empty; sync counts bytes written
            // since the last flush to disk.
            var done = start; var firstChunk = start == 0L; var sync = 0L
            val routeStartedAt = SystemClock.elapsedRealtime()
            speedBps = 0
            var reportAt = routeStartedAt; var reported = 0L
            var lowSpeedSince = 0L; var mobileLowSpeedSince = 0L
            while (true) {
                // Stop and switch requests take effect only between reads; a blocked read ends
                // when cancelConnections aborts the connection.
                if (state.stopped) return DownloadOutcome.STOP
                if (switchRequested) return DownloadOutcome.SWITCH
                len = stream.read(buf)
                if (len < 0) break
                if (len == 0) continue
                if (firstChunk) {
                    // A fresh file must start with the ZIP signature "PK".
                    if (len >= 2 && !(buf[0] == 0x50.toByte() && buf[1] == 0x4B.toByte())) {
                        state.status[route] = "bad"; skipRoute(state); return DownloadOutcome.BAD
                    }
                    firstChunk = false
                }
                // Never write bytes beyond the expected size.
                val write = if (state.size > 0) minOf(len.toLong(), state.size - done).toInt() else len
                // Nothing left to write means the expected size is already reached.
                if (write <= 0) { return DownloadOutcome.EOF }
                try { raf.write(buf, 0, write) } catch (_: IOException) { return DownloadOutcome.DISK }
                done += write; received += write; sync += write
                state.downloaded[route] += write
                // The first bytes on a route mark it "ok" and force a report, so listeners see the
                // switch at once.
                if (state.status[route] != "ok") { state.status[route] = "ok"; reportProgress(state, "downloading", "", true) }
                state.active[route] = false
                // Forces the file to storage after each MiB written, limiting loss if the process
                // dies.
                if (sync >= 1L shl 20) { try { raf.fd.sync() } catch (_: Throwable) {}; sync = 0 }
                reported += write
                val now = SystemClock.elapsedRealtime()
                val samplePeriod = now - reportAt
                if (samplePeriod >= 1000) {
                    // For example, 300000 bytes over 1500 ms gives a sample of 200000 B/s.
                    val sample = 1000 * reported / samplePeriod
                    // Exponential moving average of the throughput.
                    speedBps = if (speedBps == 0L) sample else (speedBps * 7 + sample * 3) / 10
                    val age = now - routeStartedAt
                    // Only after the route has run 20 s and when another route exists.
                    if (age > 20000 && state.count > 1) {
                        var severe = speedBps < 16 * 1024
                        // Severe only after the speed has stayed below 16 KiB/s for 20 s in a row;
                        // one faster sample resets the timer.
                        if (severe) { if (lowSpeedSince == 0L) lowSpeedSince = now; severe = now - lowSpeedSince >= 20000 }
                        else lowSpeedSince = 0
                        // Switch after 20 s below 16 KiB/s, at most once every two minutes.
                        if (severe && now - lastSwitchTime >= 120000) { lastSwitchTime = now; return DownloadOutcome.SWITCH }
                    }
                    // After 15 s below 3 KiB/s the route counts as stalled.
                    if (age > 15000) {
                        // Ignores route count and lastSwitchTime; the first slow sample only
                        // starts the timer.
                        if (speedBps < 3 * 1024) {
                            if (mobileLowSpeedSince == 0L) mobileLowSpeedSince = now
                            else if (now - mobileLowSpeedSince >= 15000) return DownloadOutcome.SWITCH
                        } else mobileLowSpeedSince = 0
                    }
                    reportAt = now; reported = 0
                }
                reportProgress(state, "downloading", "", false)
                // Stops exactly at the expected size without waiting for the server to close.
                if (state.size > 0 && done >= state.size) return DownloadOutcome.EOF
            }
            // The stream ended early: GOT if this session wrote bytes, else NONE.
            if (state.size > 0 && done < state.size) return if (received > 0) DownloadOutcome.GOT else DownloadOutcome.NONE
            // With no expected size, the bytes written become the size.
            if (state.size <= 0) state.size = done
            return DownloadOutcome.EOF
        } catch (_: IOException) {
            // Checked in priority order, so a stop or network change wins over a switch or partial
            // progress.
            return when {
                state.stopped -> DownloadOutcome.STOP
                epoch != networkEpoch -> DownloadOutcome.NET
                switchRequested -> DownloadOutcome.SWITCH
                received > 0 -> DownloadOutcome.GOT
                else -> DownloadOutcome.NONE
            }
        } catch (_: Throwable) {
            return if (state.stopped) DownloadOutcome.STOP else if (received > 0) DownloadOutcome.GOT else DownloadOutcome.NONE
        } finally {
            // Runs on every exit path, including the early returns inside the loop.
            closeQuietly(file, stream, conn)
        }
    }

    private fun closeQuietly(file: RandomAccessFile?, stream: InputStream, conn: HttpURLConnection) {
        if (file != null) {
            // Syncs before closing so written data reaches storage, each step in its own try so
            // one failure does not skip the rest.
            try { file.fd?.sync() } catch (_: Throwable) {}
            try { file.close() } catch (_: Throwable) {}
        }
        try { stream.close() } catch (_: Throwable) {}
        try { conn.disconnect() } catch (_: Throwable) {}
        // Identity check keeps a newer connection set by another transfer from being cleared.
        if (activeConnection === conn) activeConnection = null
    }

    /**
     * Returns true when finished (verified, stopped, or no route left) and false when another
     * route should download the file again.
     */
    fun verify(state: DownloadState): Boolean {
        reportProgress(state, "verifying", "", true)
        // An empty hash skips the check and the file counts as done.
        if (state.sha.isNotEmpty()) {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(state.file).use { input ->
                val buffer = ByteArray(65536)
                // Hashing stops early when the download is stopped; the resulting mismatch then
                // returns true without marking the route.
                while (!state.stopped) {
                    val read = input.read(buffer); if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Lowercase hex, matching the hash lowercased in onStartCommand.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != state.sha) {
                if (state.stopped) return true
                // The route that delivered the bad file is marked finished and bad with error
                // "sha", and the file is deleted.
                state.finished[state.index] = true
                state.status[state.index] = "bad"
                state.errors[state.index] = "sha"
                state.file.delete()
                // While an unfinished route remains, moves to the next one and asks for a retry.
                if (state.finished.any { !it }) { skipRoute(state); return false }
                reportProgress(state, "badfile", "", true); return true
            }
        }
        reportProgress(state, "done", "", true)
        // Announce the finished update only while the app is not in the foreground.
        try {
            // Fills the process state so the finished-update notice is posted only when the app is
            // not in the foreground.
            val myState = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(myState)
            if (myState.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                createNotificationChannel()
                // Posted under its own id, separate from the ongoing progress notification.
                val notification = NotificationCompat.Builder(this, "apk_update")
                    .setSmallIcon(applicationInfo.icon)
                    .setContentTitle("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0622\u0645\u0627\u062f\u0647\u200c\u06cc \u0646\u0635\u0628 \u0627\u0633\u062a")
                    .setContentText("\u0628\u0631\u0627\u06cc \u0646\u0635\u0628 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f").setAutoCancel(true)
                    .setContentIntent(createContentIntent()).build()
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(4715, notification)
            }
        } catch (_: Throwable) {}
        return true
    }

    /**
     * Ongoing, silent and alert-once, so frequent progress updates do not sound or vibrate.
     */
    fun buildNotification(text: String, percent: Int, indeterminate: Boolean): Notification {
        createNotificationChannel()
        return NotificationCompat.Builder(this, "apk_update")
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647")
            .setContentText(text)
            .setOngoing(true).setSilent(true).setOnlyAlertOnce(true).setProgress(100, percent, indeterminate)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS).setContentIntent(createContentIntent())
            .build()
    }

    fun createNotificationChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only on API 26 and up; the channel is created once.
        if (SDK_INT >= 26 && manager.getNotificationChannel("apk_update") == null)
            manager.createNotificationChannel(NotificationChannel("apk_update", "apk_update",
                NotificationManager.IMPORTANCE_LOW))
    }

    fun createContentIntent(): PendingIntent {
        // Tapping the notification brings the existing activity to the front.
        val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        return PendingIntent.getActivity(this, 1,
            intent ?: Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Waits up to ms or until wakeWaiters; an interrupt is swallowed and simply ends the wait.
     */
    fun waitForSignal(ms: Long) { synchronized(monitor) { try { (monitor as Object).wait(ms) } catch (_: InterruptedException) {} } }
    fun wakeWaiters() { synchronized(monitor) { (monitor as Object).notifyAll() } }

    /** Moves to the next route that is neither bad nor finished. */
    fun skipRoute(state: DownloadState) {
        // With fewer than two routes there is nothing to switch to.
        if (state.count < 2) return
        // Defaults to the plain successor when every other route is bad or finished; with 3 routes
        // at index 0, route 1 bad and route 2 usable, it picks 2.
        var next = (state.index + 1) % state.count
        for (step in 1 until state.count) {
            val route = (state.index + step) % state.count
            if (state.status[route] != "bad" && !state.finished[route]) { next = route; break }
        }
        state.index = next; speedBps = 0
    }

    override fun onCreate() {
        // Publishes this instance for code outside the class.
        super.onCreate(); instance = this
        // Baseline for detecting network changes.
        networkState = networkState()
        try {
            // Registers for default-network changes; on failure networkCallback stays null and
            // nothing is unregistered later.
            val callback = NetworkStateCallback(0, this)
            connectivityManager?.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        // Stops the download, wakes a sleeping thread and aborts open connections before releasing
        // resources.
        task?.stopped = true; wakeWaiters(); cancelConnections()
        try { networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) } } catch (_: Throwable) {}
        networkCallback = null
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Throwable) {}
        wakeLock = null
        // Clears the static reference only if it still points to this service.
        if (instance == this) instance = null
        super.onDestroy()
    }

    /**
     * Called when the foreground service's allowed time runs out; listeners see "suspended" and
     * the download is stopped.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        publishStatus(mapOf("state" to "suspended"))
        task?.stopped = true; wakeWaiters(); stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Enters the foreground first, before reading the intent; if that fails, listeners see
            // "suspended" and the service stops.
            val notification = buildNotification(
                "\u062f\u0631 \u062d\u0627\u0644 \u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc",
                0, true)
            if (SDK_INT >= 34) startForeground(4714, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(4714, notification)
        } catch (_: Throwable) {
            publishStatus(mapOf("state" to "suspended"))
            stopSelf(); return START_NOT_STICKY
        }
        val urls = intent?.getStringArrayExtra("urls"); val path = intent?.getStringExtra("path")
        // A request without URLs or path keeps a running download alive and stops the service only
        // when none exists.
        if (intent == null || urls.isNullOrEmpty() || path.isNullOrEmpty()) {
            if (task == null) stopSelf()
            return START_NOT_STICKY
        }
        // The hash is lowercased for comparison and the start route is capped to the last URL
        // index; route 5 with 3 URLs becomes 2.
        val state = DownloadState(urls, File(path), intent.getLongExtra("size", 0),
            (intent.getStringExtra("sha") ?: "").lowercase(),
            intent.getStringExtra("ver") ?: "",
            intent.getIntExtra("route", 0).coerceAtMost(urls.size - 1))

        val existing = task
        // A repeat of the running request replays the last status instead of restarting.
        if (existing != null && existing.key() == state.key() && Arrays.equals(existing.urls, urls) &&
            downloadThread?.isAlive == true) {
            lastStatus?.let { publishStatus(it) }
            return START_STICKY
        }
        task = state
        // Stop the previous download and its connections before starting the new one.
        existing?.stopped = true; wakeWaiters(); cancelConnections()
        try { downloadThread?.join(3000) } catch (_: Throwable) {}
        try {
            // Acquired only when not already held, capped at six hours.
            if (wakeLock?.isHeld != true) {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenvelor:apk-update").apply {
                    setReferenceCounted(false); acquire(6 * 60 * 60 * 1000L)
                }
            }
        } catch (_: Throwable) {}
        // Runs one step below normal priority to leave the UI thread room.
        downloadThread = Thread(SwitchRunnable(this, 1, state), "apk-dl")
            .apply { priority = Thread.NORM_PRIORITY - 1 }.also { it.start() }
        return START_STICKY
    }

    /**
     * The service cannot be bound; it is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
