package platform;

import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

public final class SessionHelper {
    private SessionHelper() {
    }

    /** API 26 and later: the install is one that the user asked for. */
    public static void configure(PackageInstaller.SessionParams params) {
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
    }
}
