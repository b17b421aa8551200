/*
 * Installs APK files as updates of this app's own package through PackageInstaller sessions. It
 * also compares an APK archive with the running app and opens install-related system screens,
 * reporting through promises and "apkInstallStatus" events. install registers a non-exported
 * receiver for ACTION_STATUS once, answers "busy" while a recent session is still open, and
 * otherwise abandons this app's older sessions. It then streams the file into a new session and
 * commits it with a broadcast PendingIntent. activeSession, activeAt and pendingConfirm carry the
 * current session across calls, and done resets them.
 */
package com.zenvelor;

import platform.IntentHelper;
import platform.SessionHelper;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.ByteStreamsKt;

import app.download.ApiHelper;
import download.InstallerCompanion;
import download.StatusReceiver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import util.Utils;

public final class ApkInstallerModule extends ReactContextBaseJavaModule {
    /**
     * Action of the commit-status broadcast. install sends it only to this package, and
     * ensureReceiver listens for it.
     */
    public static final String ACTION_STATUS = "com.zenvelor.APK_INSTALL_STATUS";
    public static final InstallerCompanion Companion = new InstallerCompanion();
    public final ReactApplicationContext ctx;
    /**
     * Registered at most once by ensureReceiver and unregistered in invalidate.
     */
    private BroadcastReceiver receiver;

    /**
     * Confirmation intent that install launches again while a recent session is still open.
     * Starting a new session and calling done both clear it; volatile makes writes from other
     * threads visible.
     */
    public volatile Intent pendingConfirm;

    /**
     * Id of the last created session, or -1 when there is none. Together with activeAt it marks a
     * session as recent for 180000 ms, which is three minutes.
     */
    private volatile int activeSession = -1;

    private volatile long activeAt = 0;

    public ApkInstallerModule(ReactApplicationContext ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    /**
     * On API 33 and above the intent is read through IntentHelper; below that, the extra
     * "android.intent.extra.INTENT" is read directly, which gives null when the extra is absent.
     */
    public final Intent confirmIntentOf(Intent intent) {
        Intent confirmIntent;
        if (Build.VERSION.SDK_INT >= 33) {
            confirmIntent = (Intent) IntentHelper.getConfirmIntent(intent);
        } else {
            confirmIntent = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
        }
        return confirmIntent;
    }

    /**
     * Returns the lowercase SHA-256 hex of each signing certificate. It returns an empty set for a
     * null package, for missing signing info or on any error, and inspect reports such a set as
     * "unknown". On API 28 and above, multiple signers use the current content signers; a single
     * signer uses the certificate history, so certificates from earlier in a key rotation also
     * count when the two sets are compared.
     */
    private final Set<String> certSha(PackageInfo packageInfo) {
        Signature[] signers;
        if (packageInfo == null) {
            return SetsKt.emptySet();
        }
        try {
            if (Build.VERSION.SDK_INT < 28) {
                Signature[] legacySignatures = legacySigs(packageInfo);
                ArrayList<String> arrayList = new ArrayList<>(legacySignatures.length);
                for (Signature signature : legacySignatures) {
                    byte[] byteArray = signature.toByteArray();
                    arrayList.add(sha256Hex(byteArray));
                }
                return CollectionsKt.toSet(arrayList);
            }
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) {
                return SetsKt.emptySet();
            }
            if (signingInfo.hasMultipleSigners()) {
                signers = signingInfo.getApkContentsSigners();
            } else {
                signers = signingInfo.getSigningCertificateHistory();
            }
            if (signers == null) {
                signers = new Signature[0];
            }
            ArrayList<String> arrayList2 = new ArrayList<>(signers.length);
            for (Signature signature2 : signers) {
                byte[] byteArray2 = signature2.toByteArray();
                arrayList2.add(sha256Hex(byteArray2));
            }
            return CollectionsKt.toSet(arrayList2);
        } catch (Throwable unused) {
            return SetsKt.emptySet();
        }
    }

    /**
     * Clears session tracking, so the next install skips the busy check and creates a fresh
     * session.
     */
    public final void done() {
        this.activeSession = -1;
        this.activeAt = 0L;
        this.pendingConfirm = null;
    }

    /**
     * Registers the receiver only once. If registration throws, receiver stays null and the next
     * install tries again.
     */
    private final void ensureReceiver() {
        if (this.receiver == null) {
            StatusReceiver statusReceiver = new StatusReceiver(0, this);
            try {
                Context context = this.ctx;
                IntentFilter filter = new IntentFilter(ACTION_STATUS);
                int sdk = Build.VERSION.SDK_INT;
                // 4 = RECEIVER_NOT_EXPORTED
                if (sdk >= 33) {
                    ContextCompat.registerReceiver(context, statusReceiver, filter, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);
                } else if (sdk >= 26) {
                    ContextCompat.registerReceiver(context, statusReceiver, filter, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);
                } else {
                    // Below API 26 the receiver is registered with a permission taken from
                    // Utils.receiverPermission instead of the not-exported flag.
                    context.registerReceiver(statusReceiver, filter, Utils.receiverPermission(context), null);
                }
                this.receiver = statusReceiver;
            } catch (Throwable unused) {
            }
        }
    }

    // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
    private final int flags() {
        return Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * A null signatures field becomes an empty array, so callers can loop over it without a null
     * check.
     */
    private final Signature[] legacySigs(PackageInfo packageInfo) {
        Signature[] signatureArr = packageInfo.signatures;
        return signatureArr == null ? new Signature[0] : signatureArr;
    }

    /**
     * A null message is sent as "". The event is dropped when no React instance is active, and
     * emit failures are swallowed.
     */
    public final void emit(String status, int code, String message) {
        if (this.ctx.hasActiveReactInstance()) {
            WritableMap eventMap = Arguments.createMap();
            eventMap.putString("status", status);
            eventMap.putInt("code", code);
            if (message == null) {
                message = "";
            }
            eventMap.putString("message", message);
            try {
                this.ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("apkInstallStatus", eventMap);
            } catch (Throwable unused) {
            }
        }
    }

    private static final String sha256Hex(byte[] bytes) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] digest = messageDigest.digest(bytes);
        // lowercase hex of the digest, no separators
        StringBuilder sb = new StringBuilder();
        sb.append("");
        int count = 0;
        for (byte b : digest) {
            count++;
            if (count > 1) {
                sb.append("");
            }
            sb.append(hexByte(b));
        }
        sb.append("");
        return sb.toString();
    }

    /**
     * Formats one byte as two lowercase hex digits; %02x treats a Byte as unsigned, so (byte) -1
     * gives "ff" and 10 gives "0a".
     */
    private static final CharSequence hexByte(byte b) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    /**
     * On API 28 and above this is the full long version code; below that it is the int
     * versionCode. Callers store it as a double, which is exact up to 2^53.
     */
    private final long vc(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= 28) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    @ReactMethod
    public final void addListener(String eventName) {
    }

    /**
     * Before API 26 there is no per-app permission, so true is assumed; any error also resolves
     * true.
     */
    @ReactMethod
    public final void canRequestPackageInstalls(Promise promise) {
        try {
            boolean canRequest = true;
            if (Build.VERSION.SDK_INT >= 26) {
                canRequest = this.ctx.getPackageManager().canRequestPackageInstalls();
            }
            promise.resolve(Boolean.valueOf(canRequest));
        } catch (Throwable unused) {
            promise.resolve(Boolean.TRUE);
        }
    }

    @Override
    public String getName() {
        return "ApkInstaller";
    }

    /**
     * Always reports the running app's package and version code. The archive is inspected only if
     * the file exists and is at least 1024 bytes; otherwise the result is ok=false with
     * why="missing". An unparsable archive gives why="invalid".
     */
    @ReactMethod
    public final void inspect(String path, Promise promise) {
        try {
            File file = new File(path);
            WritableMap map = Arguments.createMap();
            PackageManager packageManager = this.ctx.getPackageManager();
            PackageInfo selfInfo = packageManager.getPackageInfo(this.ctx.getPackageName(), flags());
            map.putString("selfPkg", this.ctx.getPackageName());
            map.putDouble("selfVersionCode", vc(selfInfo));
            if (file.exists() && file.length() >= 1024L) {
                PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(path, flags());
                if (archiveInfo == null) {
                    map.putBoolean("ok", false);
                    map.putString("why", "invalid");
                    promise.resolve(map);
                    return;
                }
                ApplicationInfo applicationInfo = archiveInfo.applicationInfo;
                if (applicationInfo != null) {
                    // Points the archive's ApplicationInfo at the file path, so later reads
                    // through this ApplicationInfo resolve against the archive.
                    applicationInfo.sourceDir = path;
                    applicationInfo.publicSourceDir = path;
                }
                map.putBoolean("ok", true);
                map.putString("pkg", archiveInfo.packageName);
                String versionName = archiveInfo.versionName;
                map.putString("versionName", versionName == null ? "" : versionName);
                map.putDouble("versionCode", vc(archiveInfo));
                Set<String> selfCerts = certSha(selfInfo);
                Set<String> archiveCerts = certSha(archiveInfo);
                // Any shared certificate counts as "same"; for example, self {a, b} and archive
                // {b} give "same", and {a} and {c} give "different". An empty set on either side
                // gives "unknown".
                if (!selfCerts.isEmpty() && !archiveCerts.isEmpty()) {
                    Collection<String> common = new LinkedHashSet<>(selfCerts);
                    common.retainAll(archiveCerts);
                    map.putString("signer", !common.isEmpty() ? "same" : "different");
                } else {
                    map.putString("signer", "unknown");
                }
                promise.resolve(map);
                return;
            }
            map.putBoolean("ok", false);
            map.putString("why", "missing");
            promise.resolve(map);
        } catch (Throwable th) {
            promise.reject("E_INSPECT", th.getMessage(), th);
        }
    }

    /**
     * Resolves "started" once the session is committed, or "busy" when a recent session is still
     * open. The final install result arrives later through the ACTION_STATUS broadcast.
     */
    @ReactMethod
    public final void install(String path, Promise promise) {
        File file;
        int sessionId = -1;
        PackageInstaller.Session session;
        try {
            file = new File(path);
            if (!file.exists()) {
                promise.reject("E_MISSING", "file missing");
                return;
            }
            ensureReceiver();
            PackageInstaller packageInstaller = this.ctx.getPackageManager().getPackageInstaller();
            int previousSession = this.activeSession;
            // A session counts as recent if it was created less than 180000 ms ago. For example, a
            // session from 60 s ago that PackageInstaller still knows gives "busy", while one from
            // 200 s ago falls through to a new session.
            if (previousSession != -1 && System.currentTimeMillis() - this.activeAt < 180000) {
                boolean alive = false;
                try {
                    if (packageInstaller.getSessionInfo(previousSession) != null) {
                        alive = true;
                    }
                } catch (Throwable unused) {
                }
                if (alive) {
                    // a recent session is still open: show its confirmation again
                    Intent intent = this.pendingConfirm;
                    if (intent != null) {
                        try {
                            Activity currentActivity = this.ctx.getCurrentActivity();
                            (currentActivity == null ? this.ctx : currentActivity).startActivity(intent);
                        } catch (Throwable unused) {
                        }
                    }
                    promise.resolve("busy");
                    return;
                }
            }
            // A full install that names this app's own package, so the session can only update
            // this app.
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionParams.setAppPackageName(this.ctx.getPackageName());
            sessionParams.setSize(file.length());
            if (Build.VERSION.SDK_INT >= 26) {
                SessionHelper.configure(sessionParams);
            }
            if (Build.VERSION.SDK_INT >= 31) {
                ApiHelper.disableUserActionRequired(sessionParams);
            }
            // Errors while listing or abandoning old sessions are ignored, so cleanup never blocks
            // a new install.
            try {
                // A recent open session answered "busy" above, so every session left here is stale.
                for (PackageInstaller.SessionInfo info : packageInstaller.getMySessions()) {
                    try {
                        packageInstaller.abandonSession(info.getSessionId());
                    } catch (Throwable unused) {
                    }
                }
            } catch (Throwable unused) {
            }
            // The id and time are recorded as soon as the session exists, so a later failure in
            // openSession still reaches abandon with this id.
            sessionId = packageInstaller.createSession(sessionParams);
            this.activeSession = sessionId;
            this.activeAt = System.currentTimeMillis();
            this.pendingConfirm = null;
            session = packageInstaller.openSession(sessionId);
        } catch (Throwable th) {
            // If the session was never created, sessionId is still -1, and any error from abandon
            // is swallowed.
            abandon(sessionId);
            done();
            promise.reject("E_SESSION", th.getMessage(), th);
            return;
        }
        try {
            try (PackageInstaller.Session openSession = session) {
                // The whole file is written as the entry "base.apk" with its exact length, using a
                // 262144-byte (256 KiB) copy buffer. fsync runs before the stream closes, so the
                // data is persisted before commit.
                try (OutputStream outputStream = openSession.openWrite("base.apk", 0L, file.length())) {
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        ByteStreamsKt.copyTo(inputStream, outputStream, 262144);
                    }
                    openSession.fsync(outputStream);
                }
                // setPackage makes the broadcast explicit to this app, which the not-exported
                // receiver requires. FLAG_MUTABLE lets the installer add its status extras to the
                // intent, and using sessionId as the request code gives each session its own
                // PendingIntent.
                Intent statusIntent = new Intent(ACTION_STATUS).setPackage(this.ctx.getPackageName());
                // FLAG_UPDATE_CURRENT, plus FLAG_MUTABLE on API 31+
                int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 31) {
                    pendingFlags |= PendingIntent.FLAG_MUTABLE;
                }
                IntentSender intentSender = PendingIntent.getBroadcast(this.ctx, sessionId, statusIntent, pendingFlags).getIntentSender();
                openSession.commit(intentSender);
            }
            promise.resolve("started");
        } catch (Throwable th) {
            // A failure while writing or committing abandons the session and clears tracking, so
            // the next install does not report "busy".
            abandon(sessionId);
            done();
            promise.reject("E_SESSION", th.getMessage(), th);
        }
    }

    // A session that was created but not committed is given up, so that it does not stay open.
    private void abandon(int sessionId) {
        try {
            this.ctx.getPackageManager().getPackageInstaller().abandonSession(sessionId);
        } catch (Throwable unused) {
        }
    }

    /**
     * The content URI uses the authority of the package name plus ".provider". getUriForFile
     * throws when the path is outside that provider's configured paths, which ends in E_INTENT.
     * Read permission is granted on the URI, and NEW_TASK allows the start from the application
     * context.
     */
    @ReactMethod
    public final void installViaIntent(String path, Promise promise) {
        try {
            Uri uriForFile = FileProvider.getUriForFile(this.ctx, this.ctx.getPackageName() + ".provider", new File(path));
            Intent viewIntent = new Intent("android.intent.action.VIEW").setDataAndType(uriForFile, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Activity currentActivity = this.ctx.getCurrentActivity();
            (currentActivity == null ? this.ctx : currentActivity).startActivity(viewIntent);
            promise.resolve(Boolean.TRUE);
        } catch (Throwable th) {
            promise.reject("E_INTENT", th.getMessage(), th);
        }
    }

    /**
     * Unregisters the status receiver and nulls the field, so a later ensureReceiver can register
     * again.
     */
    @Override
    public void invalidate() {
        BroadcastReceiver broadcastReceiver = this.receiver;
        if (broadcastReceiver != null) {
            try {
                this.ctx.unregisterReceiver(broadcastReceiver);
            } catch (Throwable unused) {
            }
        }
        this.receiver = null;
        super.invalidate();
    }

    /**
     * On API 26 and above this opens the per-app unknown-sources screen for this package; older
     * versions open the general security settings. If that fails it falls back to the main
     * settings screen, and all errors are swallowed because the method returns nothing to JS.
     */
    @ReactMethod
    public final void openInstallSettings() {
        try {
            Intent intent = Build.VERSION.SDK_INT >= 26 ? new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.ctx.getPackageName())) : new Intent("android.settings.SECURITY_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity currentActivity = this.ctx.getCurrentActivity();
            (currentActivity == null ? this.ctx : currentActivity).startActivity(intent);
        } catch (Throwable unused) {
            try {
                this.ctx.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable unused2) {
            }
        }
    }

    /**
     * No-op counterpart of addListener; emit does not track subscribers.
     */
    @ReactMethod
    public final void removeListeners(double count) {
    }
}
