/*
 * Drives ApkDownloaderModule as JS and Android would: start() checks the options and starts
 * ApkDownloadService, then each test gives the host internet, runs the service and waits for an
 * event whose key has a given value. A local mirror serves a 100000-byte payload as both big.apk
 * and copy.apk, and host.requests records each request as its path and Range header. The tests
 * cover route rotation after a 404, a chosen first route, resume or discard of a partial file by
 * its .meta, back-off, SHA mismatch, waiting for network or disk, a manual route switch and
 * stop().
 */
package com.zenvelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.download.NetworkStateCallback;

import com.facebook.react.bridge.HostPromise;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** ApkDownloader.start / nextRoute / stop and the service's download, as JS and Android drive them. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private File served;
    private File target;
    private byte[] data;
    private String sha;

    @Before
    public void setUp() throws Exception {
        host = new Host(false);
        served = folder.newFolder("mirror");
        // A payload larger than the 4096-byte overlap, so that a resume asks for a Range.
        data = new byte[100_000];
        // A fixed seed gives the same bytes, and so the same SHA-256, on every run.
        new Random(7).nextBytes(data);
        // The payload must begin like a zip archive; a body that does not is refused as notapk by
        // the probe.
        data[0] = 'P';
        data[1] = 'K';
        Files.write(new File(served, "big.apk").toPath(), data);
        // Same bytes under a second name, so a second route serves a file with the same SHA.
        Files.write(new File(served, "copy.apk").toPath(), data);
        sha = Host.sha256(new File(served, "big.apk"));
        target = new File(host.app.getFilesDir(), "update/update.apk");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Options come as alternating key and value, as JavaOnlyMap.of takes them.
     */
    private HostPromise startWith(Object... options) {
        return host.call(p -> host.downloader.start(JavaOnlyMap.of(options), p));
    }

    /**
     * The size is passed as a double, the type a JS number has when it crosses the bridge.
     */
    private HostPromise start(String sha256, Object... urls) {
        return startWith("urls", JavaOnlyArray.of(urls), "path", target.getPath(), "size", (double) data.length,
                "sha256", sha256, "version", "v1");
    }

    @Test
    public void startChecksItsArgumentsAndStartsTheService() {
        // The first call has only an empty URL, the second has no path; both are refused before
        // any service starts.
        assertEquals("E_ARGS", startWith("urls", JavaOnlyArray.of(""), "path", "/x").code);
        assertEquals("E_ARGS", startWith("urls", JavaOnlyArray.of("http://127.0.0.1/a")).code);
        // An empty URL is skipped, not refused: only the second URL reaches the intent's urls
        // extra.
        HostPromise ok = startWith("urls", JavaOnlyArray.of("", "http://127.0.0.1/a"), "path", "/x", "size", 10.0,
                "sha256", "AB", "version", "2", "route", 1);
        assertEquals(Boolean.TRUE, ok.value);
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(ApkDownloadService.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[] {"http://127.0.0.1/a"}, intent.getStringArrayExtra("urls"));
        assertEquals(10L, intent.getLongExtra("size", 0));
        assertEquals("AB", intent.getStringExtra("sha"));
        assertEquals("2", intent.getStringExtra("ver"));
        assertEquals(1, intent.getIntExtra("route", 0));

        // A context whose startForegroundService answers null makes ServiceStarter return false,
        // which start() rejects with E_NOSERVICE.
        ReactApplicationContext refusing = new ReactApplicationContext(new ContextWrapper(host.app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                return null;
            }
        });
        HostPromise none = new HostPromise();
        new ApkDownloaderModule(refusing).start(JavaOnlyMap.of("urls", JavaOnlyArray.of("http://127.0.0.1/a"), "path", "/x"), none);
        assertEquals("E_NOSERVICE", none.code);
    }

    @Test
    public void downloadsFromTheNextRouteWhenTheFirstAnswers404() throws Exception {
        String mirror = host.mirror(served, true, null);
        assertEquals(Boolean.TRUE, start(sha, mirror + "missing.apk", mirror + "big.apk").value);
        host.giveInternet();
        host.runService();
        Map<String, Object> done = host.waitFor("state", "done", 20_000);
        // Route 0 answered 404, so the done event names route 1, lists the routes' statuses and
        // reasons comma-joined ("bad, ok" and "h404, ") and gives the total as a double.
        assertEquals(1, done.get("route"));
        assertEquals("bad, ok", done.get("status"));
        assertEquals("h404, ", done.get("why"));
        assertEquals((double) data.length, done.get("total"));
        // With a timeout of 0 these only look up events already received: a verifying state, and a
        // downloading state on route 1, came before done.
        host.waitFor("state", "verifying", 0);
        assertEquals(1, host.waitFor("state", "downloading", 0).get("route"));
        assertEquals(sha, Host.sha256(target));
        // The service's download notification ends at full progress, 100.
        Notification notice = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(4714);
        assertEquals(100, notice.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void startsAtTheGivenRoute() throws Exception {
        String mirror = host.mirror(served, true, null);
        startWith("urls", JavaOnlyArray.of(mirror + "missing.apk", mirror + "big.apk"), "path", target.getPath(), "route", 1);
        host.giveInternet();
        host.runService();
        host.waitFor("state", "done", 20_000);
        // Starting at route 1 means missing.apk is never asked for, and a fresh file is requested
        // with no Range header.
        assertEquals(Arrays.asList("/big.apk null"), host.requests);
    }

    /** Downloads big.apk over a partial file with its .meta beside it; returns the mirror's requests. */
    private List<String> downloadOver(byte[] partial, String meta) throws Exception {
        target.getParentFile().mkdirs();
        // The .meta beside the partial file holds the SHA and version joined by "|", which decides
        // whether the part may be kept.
        Files.write(target.toPath(), partial);
        Files.write(new File(target.getPath() + ".meta").toPath(), meta.getBytes(StandardCharsets.UTF_8));
        String mirror = host.mirror(served, true, null);
        start(sha, mirror + "big.apk");
        host.giveInternet();
        host.runService();
        host.waitFor("state", "done", 20_000);
        assertEquals(sha, Host.sha256(target));
        return host.requests;
    }

    @Test
    public void resumesAPartialFileOfTheSameBuildWithARange() throws Exception {
        // The request starts 4096 bytes early, so that the overlap is checked against the file's tail.
        assertEquals(Arrays.asList("/big.apk bytes=45904-"), downloadOver(Arrays.copyOf(data, 50_000), sha + "|v1"));
    }

    @Test
    public void discardsAPartialFileOfAnotherBuild() throws Exception {
        // "other|v0" matches neither the SHA nor "v1", so the partial file is dropped and the
        // whole file is asked for with no Range.
        assertEquals(Arrays.asList("/big.apk null"), downloadOver(new byte[50_000], "other|v0"));
    }

    @Test
    public void backsOffAndRetriesWhenEveryRouteIsBad() throws Exception {
        String mirror = host.mirror(served, true, null);
        start(sha, mirror + "missing.apk");
        host.giveInternet();
        host.runService();
        assertEquals("h404", host.waitFor("reason", "server", 20_000).get("why"));
        // Polls for up to 10 seconds for a second request, which shows the service retried after
        // backing off.
        for (long end = System.currentTimeMillis() + 10_000; host.requests.size() < 2 && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertEquals(Arrays.asList("/missing.apk null", "/missing.apk null"), host.requests.subList(0, 2));
    }

    @Test
    public void aShaMismatchUsesUpTheRouteThenReportsBadfile() throws Exception {
        String mirror = host.mirror(served, true, null);
        // The expected SHA has its first two hex digits replaced by "00", so both routes download
        // the whole file, fail verification as "sha", and the target is deleted.
        start("00" + sha.substring(2), mirror + "big.apk", mirror + "copy.apk");
        host.giveInternet();
        host.runService();
        Map<String, Object> badfile = host.waitFor("state", "badfile", 20_000);
        assertEquals("sha, sha", badfile.get("why"));
        assertEquals(Arrays.asList("/big.apk null", "/copy.apk null"), host.requests);
        assertFalse(target.exists());
    }

    @Test
    public void waitsForTheNetworkAndRestartsTheRotationWhenItChanges() throws Exception {
        ConnectivityManager cm = host.connectivity();
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the service waits, reporting reason "net" before making any
        // request.
        shadowOf(cm).setActiveNetworkInfo(null);
        String mirror = host.mirror(served, true, null);
        start(sha, mirror + "big.apk", mirror + "copy.apk");
        ApkDownloadService service = host.runService();
        host.waitFor("reason", "net", 20_000);
        // Route 1 and a bad route 0 are forced onto the task; the first request after the network
        // returns is still big.apk, showing the rotation restarts at route 0.
        service.task.index = 1;
        service.task.status[0] = "bad";
        shadowOf(cm).setActiveNetworkInfo(network);
        host.giveInternet();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Only kind-0 callbacks are signalled; NetStateModule registers its own of kind 1.
            if (((NetworkStateCallback) callback).kind == 0) callback.onAvailable(cm.getActiveNetwork());
        }
        host.waitFor("state", "done", 20_000);
        assertEquals("/big.apk null", host.requests.get(0));
    }

    @Test
    public void waitsForDiskSpace() throws Exception {
        // A size of 1e15 bytes exceeds the free space, so the service waits for disk and the URL
        // is never contacted.
        startWith("urls", JavaOnlyArray.of("http://127.0.0.1:9/a.apk"), "path", target.getPath(), "size", 1e15);
        host.giveInternet();
        host.runService();
        host.waitFor("reason", "disk", 20_000);
        assertTrue(host.requests.isEmpty());
    }

    @Test
    public void nextRouteSwitchesARunningDownloadAndResumesThere() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // This mirror sends 20000 of the 100000 bytes and then blocks on the latch, keeping route
        // 0 stalled mid-download.
        String slow = host.mirror(served, true, new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                response.getHeaders().put("Content-Length", data.length);
                OutputStream out = Content.Sink.asOutputStream(response);
                out.write(data, 0, 20_000);
                out.flush();
                hold.await(10, TimeUnit.SECONDS);
                callback.succeeded();
                return true;
            }
        });
        String mirror = host.mirror(served, true, null);
        start(sha, slow + "big.apk", mirror + "big.apk");
        host.giveInternet();
        host.runService();
        host.waitFor("state", "downloading", 20_000);
        // Switching mid-download makes route 1 resume from the bytes already written, so its
        // request carries a bytes= Range.
        host.downloader.nextRoute(true);
        Map<String, Object> done = host.waitFor("state", "done", 20_000);
        // Released only after done, so the blocked handler cannot finish route 0 first.
        hold.countDown();
        assertEquals(1, done.get("route"));
        assertEquals(2, host.requests.size());
        assertTrue(host.requests.get(1), host.requests.get(1).startsWith("/big.apk bytes="));
        assertEquals(sha, Host.sha256(target));
    }

    @Test
    public void stopStopsTheServiceAndTheEvents() {
        start(sha, "http://127.0.0.1:9/a.apk");
        // stop() clears the static progress listener, so no more events reach JS, and stops the
        // service.
        host.downloader.stop();
        assertNull(ApkDownloadService.progressListener);
        assertEquals(ApkDownloadService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }
}
