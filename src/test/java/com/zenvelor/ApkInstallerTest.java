/*
 * Exercises ApkInstallerModule through Host, on a copy of the built APK in the app's files folder.
 * inspect() reads package, version and signer, and the signer comparison changes as
 * host.selfSigner sets this app's signing certificate. install() opens one PackageInstaller
 * session and relays the statuses Host broadcasts as events until invalidate() stops it.
 * installViaIntent(), the install permission query and the settings screen are checked through
 * Robolectric's recorded activities.
 */
package com.zenvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.facebook.react.bridge.HostPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** ApkInstaller.inspect / install / installViaIntent / canRequestPackageInstalls / openInstallSettings. */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {
    private Host host;
    private File apk;

    @Before
    public void setUp() throws Exception {
        host = new Host(false);
        apk = new File(host.app.getFilesDir(), "update.apk");
        Files.copy(Host.APK.toPath(), apk.toPath());
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private Map<String, Object> inspect(File file) {
        return (Map<String, Object>) host.call(p -> host.installer.inspect(file.getPath(), p)).value;
    }

    @Test
    public void inspectReadsTheApkAndComparesItsSigner() throws Exception {
        // The package manager must know the archive before inspect() can read it; with no signer
        // set for this app the comparison is "unknown".
        host.registerApk(apk);
        Map<String, Object> info = inspect(apk);
        assertEquals(true, info.get("ok"));
        assertEquals("com.zenvelor", info.get("pkg"));
        assertEquals("2.0", info.get("versionName"));
        // The version code comes back as a double, the type a JS number has.
        assertEquals(2.0, info.get("versionCode"));
        assertEquals("com.zenvelor", info.get("selfPkg"));
        assertTrue(info.containsKey("selfVersionCode"));
        assertEquals("unknown", info.get("signer"));

        // The app signed with the APK's own certificate reads "same"; an arbitrary three-byte
        // certificate reads "different".
        host.selfSigner(Host.signingInfo(Host.certificate(apk)));
        assertEquals("same", inspect(apk).get("signer"));
        host.selfSigner(Host.signingInfo(new byte[] {1, 2, 3}));
        assertEquals("different", inspect(apk).get("signer"));
    }

    @Test
    public void inspectRefusesMissingSmallAndInvalidFiles() throws Exception {
        File small = new File(host.app.getFilesDir(), "small.apk");
        // 1023 bytes is refused as missing like an absent file, while 4096 zero bytes passes that
        // check and fails parsing as "invalid".
        Files.write(small.toPath(), new byte[1023]);
        File invalid = new File(host.app.getFilesDir(), "invalid.apk");
        Files.write(invalid.toPath(), new byte[4096]);
        assertEquals("missing", inspect(new File(host.app.getFilesDir(), "none.apk")).get("why"));
        assertEquals("missing", inspect(small).get("why"));
        assertEquals(false, inspect(invalid).get("ok"));
        assertEquals("invalid", inspect(invalid).get("why"));
    }

    @Test
    public void installOpensOneSessionAndPassesOnTheSystemsAnswers() throws Exception {
        assertEquals("E_MISSING", host.call(p -> host.installer.install(apk.getPath() + ".none", p)).code);
        assertEquals("started", host.call(p -> host.installer.install(apk.getPath(), p)).value);
        assertEquals(1, host.app.getPackageManager().getPackageInstaller().getMySessions().size());
        // While the first session is open a second install answers "busy" and opens no other
        // session.
        assertEquals("busy", host.call(p -> host.installer.install(apk.getPath(), p)).value);
        // Robolectric's own commit answers once, with no status: that counts as a failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failure", host.events.remove(0).get("status"));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending status stores the confirmation intent on the module, starts it as an activity
        // and emits "pending".
        host.sendInstallStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals("pending", host.events.get(0).get("status"));
        assertEquals(confirm.getAction(), host.installer.pendingConfirm.getAction());
        assertEquals(confirm.getAction(), shadowOf(host.app).getNextStartedActivity().getAction());

        host.sendInstallStatus(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("success", host.events.get(1).get("status"));
        // The event's code is the raw status, 0 for STATUS_SUCCESS.
        assertEquals(0, host.events.get(1).get("code"));
        assertNull(host.installer.pendingConfirm);
        host.sendInstallStatus(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals("failure", host.events.get(2).get("status"));
        assertEquals(PackageInstaller.STATUS_FAILURE_ABORTED, host.events.get(2).get("code"));

        // After invalidate() a status broadcast adds no event, so the count stays at 3.
        host.installer.invalidate();
        host.sendInstallStatus(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(3, host.events.size());
    }

    @Test
    public void installViaIntentOpensTheSystemInstallerOnAContentUri() {
        assertEquals(Boolean.TRUE, host.call(p -> host.installer.installViaIntent(apk.getPath(), p)).value);
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is offered as a content URI under the app's provider authority, with the APK
        // MIME type.
        assertEquals("content://com.zenvelor.provider/files/update.apk", view.getData().toString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // Without this grant the system installer could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installPermissionIsAskedAndItsSettingsOpened() {
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, host.call(p -> host.installer.canRequestPackageInstalls(p)).value);
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, host.call(p -> host.installer.canRequestPackageInstalls(p)).value);
        host.installer.openInstallSettings();
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.zenvelor", settings.getData().toString());
    }
}
