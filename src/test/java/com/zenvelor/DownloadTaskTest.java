/*
 * Runs DownloadTask synchronously on one route of a DownloadState and reads the single pair it
 * posts to the queue: the route index and either a DownloadOutcome or a DownloadStream whose
 * connection the test must close. The mirror serves 10000 bytes of 7 beginning with "PK", an HTML
 * page that contains "PK", and a text that is no zip. Per-route reasons land in state.errors, and
 * the size field shows when a size every route contradicts is adopted. Extra mirrors that send a
 * wrong Content-Range or ignore Range test a resume.
 */
package com.zenvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.download.DownloadOutcome;
import app.download.DownloadState;
import app.download.DownloadStream;
import app.download.DownloadTask;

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
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;

/** One route's probe: how DownloadTask judges a mirror's answer before any byte is written. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private String mirror;
    private byte[] data;

    @Before
    public void setUp() throws Exception {
        host = new Host(false);
        File served = folder.newFolder("mirror");
        data = new byte[10_000];
        Arrays.fill(data, (byte) 7);
        data[0] = 'P';
        data[1] = 'K';
        Files.write(new File(served, "big.apk").toPath(), data);
        Files.write(new File(served, "page.html").toPath(), "<html>PK</html>".getBytes());
        Files.write(new File(served, "text.bin").toPath(), "not a zip file".getBytes());
        mirror = host.mirror(served, true, null);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Probes route index of state from offset last with the overlap mask; returns what it posts. */
    private Object probe(DownloadState state, int index, long last, byte[] mask) {
        LinkedBlockingQueue<Pair<Integer, Object>> queue = new LinkedBlockingQueue<>();
        // The connection array has one slot per route of the state.
        new DownloadTask(new ApkDownloadService(), state, index, last, mask, new HttpURLConnection[state.count],
                new AtomicBoolean(false), queue).run();
        Pair<Integer, Object> posted = queue.poll();
        // The queue entry's first element is the route index the task was given.
        assertEquals(Integer.valueOf(index), posted.getFirst());
        return posted.getSecond();
    }

    private DownloadState state(long size, String... urls) {
        return new DownloadState(urls, folder.getRoot(), size, "", "", 0);
    }

    @Test
    public void marksBadAnswersWithTheirReason() throws Exception {
        // A 404 gives h404, the HTML page gives html although it contains "PK", and the text that
        // does not begin with "PK" gives notapk.
        DownloadState state = state(0, mirror + "missing.apk", mirror + "page.html", mirror + "text.bin");
        assertEquals(DownloadOutcome.BAD, probe(state, 0, 0, new byte[0]));
        assertEquals(DownloadOutcome.BAD, probe(state, 1, 0, new byte[0]));
        assertEquals(DownloadOutcome.BAD, probe(state, 2, 0, new byte[0]));
        assertEquals(Arrays.asList("h404", "html", "notapk"), Arrays.asList(state.errors));
    }

    @Test
    public void checksTheOverlapOfAResume() throws Exception {
        DownloadState state = state(data.length, mirror + "big.apk");
        // A resume at 5000 with a 1000-byte mask covers bytes 4000 to 4999; when they match, the
        // stream sits at byte 5000, whose value is 7.
        Object resumed = probe(state, 0, 5000, Arrays.copyOfRange(data, 4000, 5000));
        assertTrue(resumed instanceof DownloadStream);
        assertEquals(7, ((DownloadStream) resumed).stream.read());
        ((DownloadStream) resumed).connection.disconnect();
        // A mask of zeros does not match the served bytes, so the route ends as DIFF with reason
        // diff.
        assertEquals(DownloadOutcome.DIFF, probe(state, 0, 5000, new byte[1000]));
        assertEquals("diff", state.errors[0]);
    }

    @Test
    public void refusesAWrongContentRange() throws Exception {
        // Answers 206 with a range starting at 0 although the resume asked for a later start,
        // which is refused as "range".
        String wrong = host.mirror(folder.getRoot(), true, new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                response.setStatus(206);
                response.getHeaders().put("Content-Range", "bytes 0-9999/10000");
                callback.succeeded();
                return true;
            }
        });
        DownloadState state = state(data.length, wrong + "big.apk");
        assertEquals(DownloadOutcome.BAD, probe(state, 0, 5000, new byte[1000]));
        assertEquals("range", state.errors[0]);
    }

    @Test
    public void aMirrorThatIgnoresRangeWaitsUntilEveryRouteWasTried() throws Exception {
        // The false argument gives a mirror that ignores Range and always sends the whole body.
        String noRange = host.mirror(folder.getRoot().toPath().resolve("mirror").toFile(), false, null);
        DownloadState two = state(data.length, noRange + "big.apk", noRange + "big.apk");
        byte[] tail = Arrays.copyOfRange(data, 4000, 5000);
        // Another route is still untried, so the first route that ignores Range is set aside as
        // norange.
        assertEquals(DownloadOutcome.BAD, probe(two, 0, 5000, tail));
        assertEquals("norange", two.errors[0]);
        Object second = probe(two, 1, 5000, tail);
        assertTrue(second instanceof DownloadStream);
        // The body starts at 0, so the probe skips to the overlap itself and checks it.
        assertEquals(7, ((DownloadStream) second).stream.read());
        ((DownloadStream) second).connection.disconnect();
    }

    @Test
    public void aMirrorThatIgnoresRangeResumesOnceADeadRouteWasTried() throws Exception {
        String noRange = host.mirror(folder.getRoot().toPath().resolve("mirror").toFile(), false, null);
        DownloadState state = state(data.length, noRange + "missing.apk", noRange + "big.apk");
        byte[] tail = Arrays.copyOfRange(data, 4000, 5000);
        // Route 0 fails with a 404, so route 1 is the last left and resumes although it ignores
        // Range.
        assertEquals(DownloadOutcome.BAD, probe(state, 0, 5000, tail));
        Object resumed = probe(state, 1, 5000, tail);
        assertTrue(resumed instanceof DownloadStream);
        ((DownloadStream) resumed).connection.disconnect();
    }

    @Test
    public void aSizeThatEveryRouteContradictsIsAdoptedAndTheRoundRestarts() throws Exception {
        DownloadState state = state(123, mirror + "big.apk", mirror + "big.apk");
        // The first contradiction of the expected 123 bytes is only marked size, and the size
        // stays 123.
        assertEquals(DownloadOutcome.BAD, probe(state, 0, 0, new byte[0]));
        assertEquals("size", state.errors[0]);
        assertEquals(123, state.size);
        // Once every route reports 10000 bytes, that size is adopted and NET is returned so the
        // round of routes restarts.
        assertEquals(DownloadOutcome.NET, probe(state, 1, 0, new byte[0]));
        assertEquals(data.length, state.size);
    }
}
