/*
 * Packs one download's parameters into an intent for ApkDownloadService under the keys urls, path,
 * size, sha, ver and route, and starts it; a null component or any exception gives false.
 */
package service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenvelor.ApkDownloadService;

public final class ServiceStarter {
    private ServiceStarter() {
    }

    /** Starts ApkDownloadService with the extras onStartCommand reads; false when the system does not start it. */
    public static boolean start(Context context, String[] urls, String path, long size, String sha256, String version, int route) {
        Intent intent = new Intent(context, ApkDownloadService.class)
                .putExtra("urls", urls)
                .putExtra("path", path)
                .putExtra("size", size)
                .putExtra("sha", sha256)
                .putExtra("ver", version)
                .putExtra("route", route);
        try {
            // From API 26 a service started while the app may be in the background must be a
            // foreground service.
            return (Build.VERSION.SDK_INT >= 26 ? context.startForegroundService(intent) : context.startService(intent)) != null;
        } catch (Throwable unused) {
            return false;
        }
    }
}
