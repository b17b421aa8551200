package com.zenvelor;

import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

/**
 * The host's part, under Robolectric: a local mirror serves the update APK that the build signed, JS
 * (through the React Native stand-in) downloads, inspects and installs it, and Android answers.
 * Run with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Host host = new Host(true);
        // The mirror serves the build's folder, where the signed update.apk lies.
        String mirror = host.mirror(Host.APK.getAbsoluteFile().getParentFile(), true, null);
        File apk = new File(host.app.getFilesDir(), "update/update.apk");

        System.out.println("JS: ApkDownloader.start, route 0 answers 404, route 1 holds the APK");
        JavaOnlyMap options = JavaOnlyMap.of("urls", JavaOnlyArray.of(mirror + "missing.apk", mirror + "update.apk"),
                "path", apk.getPath(), "size", (double) Host.APK.length(), "sha256", Host.sha256(Host.APK), "version", "2.0");
        System.out.println("start: " + host.call(p -> host.downloader.start(options, p)));
        host.giveInternet();
        host.runService();
        host.waitFor("state", "done", 60_000);
        System.out.println("downloaded " + apk.length() + " bytes, sha256 " + Host.sha256(apk));

        System.out.println("Android: the package manager reads the file; this app is signed with the update's key");
        host.registerApk(apk);
        host.selfSigner(Host.signingInfo(Host.certificate(apk)));
        System.out.println("inspect: " + host.call(p -> host.installer.inspect(apk.getPath(), p)));
        System.out.println("install: " + host.call(p -> host.installer.install(apk.getPath(), p)));
        System.out.println("Android: Robolectric's session commit answers once itself, with no status");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Android: the session's status is STATUS_SUCCESS");
        host.sendInstallStatus(PackageInstaller.STATUS_SUCCESS, null);
        host.close();
    }
}
