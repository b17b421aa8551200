/*
 * Builds a Robolectric harness that plays the JS side, the Android system and HTTP mirrors around
 * the app's three native modules. The constructor installs an event emitter on the React context
 * that records each event into events. It then takes the downloader, installer and net-state
 * modules from AppPackage by list position. Mirrors are local Jetty servers whose requests are
 * logged into requests. runService starts the download service a module asked for, while
 * registerApk, selfSigner and sendInstallStatus supply the package manager's and installer's
 * answers. close must run at the end to destroy the service, join its download thread and stop
 * every mirror.
 */
package com.zenvelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.facebook.react.bridge.HostPromise;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Plays the host's part for the tests and the example: JS (events, promises), Android's system side and the mirrors. */
public final class Host {
    /** The signed update APK that the build makes. */
    public static final File APK = new File("target/update.apk");

    public final Application app = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext ctx = new ReactApplicationContext(app);
    /** Every event JS receives: its name under "event:", then its keys. */
    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    /** Each mirror request: path and Range header. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final ApkDownloaderModule downloader;
    public final ApkInstallerModule installer;
    public final NetStateModule netState;
    /**
     * Each started mirror, kept so close can stop it.
     */
    private final List<Server> servers = new ArrayList<>();
    /**
     * Null until runService; close only tears the service down when it is set.
     */
    private ServiceController<ApkDownloadService> service;

    public Host(boolean print) {
        // The payload is copied into a new HashMap so adding the "event:" key leaves the emitted
        // map untouched; the cast assumes every payload is a Map.
        ctx.setEventEmitter((name, data) -> {
            Map<String, Object> event = new HashMap<>((Map<String, Object>) data);
            event.put("event:", name);
            events.add(event);
            if (print) System.out.println("event " + name + " " + data);
        });
        List<NativeModule> modules = new AppPackage().createNativeModules(ctx);
        // Positions 0, 1 and 2 of createNativeModules' list; a different order there makes these
        // casts throw.
        downloader = (ApkDownloaderModule) modules.get(0);
        installer = (ApkInstallerModule) modules.get(1);
        netState = (NetStateModule) modules.get(2);
    }

    /** A mirror on 127.0.0.1 serving dir; handler, when given, answers instead of the folder. */
    public String mirror(File dir, boolean ranges, Handler handler) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, read back after start.
        connector.setPort(0);
        server.addConnector(connector);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResourceAsString(dir.getAbsolutePath());
        files.setDirAllowed(false);
        // dir and ranges only matter when handler is null, since a given handler replaces the
        // folder entirely.
        files.setAcceptRanges(ranges);
        server.setHandler(new Handler.Wrapper(handler != null ? handler : files) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                // Logged before delegating, whichever handler answers: for example "/update.apk
                // bytes=100-", or "/update.apk null" with no Range header.
                requests.add(Request.getPathInContext(request) + " " + request.getHeaders().get("Range"));
                return super.handle(request, response, callback);
            }
        });
        server.start();
        servers.add(server);
        // getLocalPort gives the chosen port only once the server has started.
        return "http://127.0.0.1:" + connector.getLocalPort() + "/";
    }

    public ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
    }

    /** The device's part: the active network reaches the internet. */
    public void giveInternet() {
        ConnectivityManager cm = connectivity();
        // Needs an active network with capabilities; adds the internet capability to them.
        shadowOf(cm.getNetworkCapabilities(cm.getActiveNetwork())).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The system's part: runs the service that start() asked for. */
    public ApkDownloadService runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // create then startCommand runs onCreate and onStartCommand with flags 0 and start id 1;
        // the controller is kept for close.
        service = Robolectric.buildService(ApkDownloadService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** Waits for the event with key = value and returns it. */
    public Map<String, Object> waitFor(String key, Object value, long ms) throws InterruptedException {
        // The list is scanned before the deadline check, so an event already recorded is returned
        // even when ms is 0; otherwise it polls every 20 ms.
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(20)) {
            // Iterating a synchronized list needs its lock, since the emitter may add from another
            // thread.
            synchronized (events) {
                // Returns the first match in arrival order; value must not be null.
                for (Map<String, Object> event : events) if (value.equals(event.get(key))) return event;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no event " + key + "=" + value + " in " + events);
        }
    }

    public HostPromise call(java.util.function.Consumer<HostPromise> method) {
        // Only answers given before method returns are visible when the promise comes back; later
        // ones land in value or code and message afterwards.
        HostPromise promise = new HostPromise();
        method.accept(promise);
        return promise;
    }

    public static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, so a 64-character string.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The certificate that signed the APK, read from the file itself. */
    public static byte[] certificate(File apk) throws Exception {
        // With verification on, an entry's certificates are known only after its stream is read to
        // the end, which is why the manifest is read fully first.
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(entry)) {
                in.readAllBytes();
            }
            // The first certificate of the JAR signature; an unsigned entry gives null here and
            // the call throws.
            return entry.getCertificates()[0].getEncoded();
        }
    }

    public static SigningInfo signingInfo(byte[] certificate) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(certificate)});
        return info;
    }

    /** The package manager's part, which Robolectric cannot play inside its sandbox: the file's parse and signer. */
    public void registerApk(File apk) throws Exception {
        PackageManager pm = app.getPackageManager();
        // The archive is parsed from the file, its signer attached, and the result registered so
        // later lookups by this path return it.
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        info.signingInfo = signingInfo(certificate(apk));
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), info);
    }

    /** This app's own signer, as the package manager reports it. */
    public void selfSigner(SigningInfo signer) {
        // Replaces the signingInfo in the package info the shadow holds for this app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer;
    }

    /** The system's answer to the committed install session, through its status IntentSender. */
    public void sendInstallStatus(int status, Intent confirm) throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Uses this app's first session, so a session must already exist.
        int sessionId = installer.getMySessions().get(0).getSessionId();
        Intent statusIntent = new Intent(ApkInstallerModule.ACTION_STATUS).setPackage(app.getPackageName());
        // A mutable broadcast PendingIntent for ACTION_STATUS with the session id as request code;
        // the status and confirm intent travel as fill-in extras.
        PendingIntent.getBroadcast(app, sessionId, statusIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                .getIntentSender().sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                        .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        // Idling the main looper delivers the broadcast before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() throws Exception {
        if (service != null) {
            // The thread is fetched, the service destroyed, then the thread joined for up to 5
            // seconds.
            Thread thread = service.get().getDownloadThread();
            service.destroy();
            if (thread != null) thread.join(5000);
        }
        for (Server server : servers) server.stop();
    }
}
