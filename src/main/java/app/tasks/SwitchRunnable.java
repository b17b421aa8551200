/*
 * Runs a download job for an ApkDownloadService. When switching is 1, it loops over one
 * DownloadState until the file is verified, the state is stopped, or an attempt result ends the
 * job. Each pass checks the file length against the expected size, then free disk space, then an
 * internet-capable network, waiting on the service's signal when any check fails. It then runs one
 * download attempt and branches on the result's ordinal. The loop reads the service's
 * switchRequested flag and the state's stopped flag, which other threads may change. At the end it
 * stops the service only if this state is still the service's task.
 */
package app.tasks;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.zenvelor.ApkDownloadService;

import app.download.DownloadState;

import java.io.File;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Selects its work by the switching code; only the value 1 does anything, and any other value
 * returns at once.
 */
public final class SwitchRunnable implements Runnable {
    public final int switching;
    /**
     * Cast per case: for case 1 this is the ApkDownloadService.
     */
    public final Object target;
    /**
     * Cast per case: for case 1 this is the DownloadState being fetched.
     */
    public final Object methodCall;

    /**
     * The arguments come in a different order from the fields: target comes first, then switching.
     */
    public SwitchRunnable(Object target, int switching, Object methodCall) {
        this.switching = switching;
        this.target = target;
        this.methodCall = methodCall;
    }

    @Override
    public final void run() {
        switch (this.switching) {
            case 1: {
                ApkDownloadService apkDownloadService = (ApkDownloadService)this.target;
                DownloadState downloadState = (DownloadState)this.methodCall;
                try {
                    ApkDownloadService.writeMeta(downloadState);
                    downloadState.attempts2 = 0;
                    downloading:
                    while (true) {
                        // retryCount starts again at 0 only when control leaves the attempts loop,
                        // which happens on ordinals 0 and 6; a continue keeps the count.
                        int retryCount = 0;
                        attempts:
                        while (true) {
                            // This check runs at the top of every pass, so a stop set during a
                            // wait is seen on the next pass.
                            if (downloadState.stopped) break downloading;
                            long length = downloadState.file.length();
                            // a file larger than expected is discarded and fetched again
                            if (downloadState.size > 0L && length > downloadState.size) {
                                downloadState.file.delete();
                                continue;
                            }
                            // A file that already has the expected size is verified without being
                            // downloaded again; if verification fails, the loop starts another
                            // pass.
                            if (downloadState.size > 0L && length == downloadState.size) {
                                if (apkDownloadService.verify(downloadState)) break downloading;
                                continue;
                            }
                            // With no known size, 25 MiB is assumed. For example, with 10,000,000
                            // bytes on disk, requiredSpace is 41,943,040 + 16,214,400 = 58,157,440
                            // bytes.
                            long expectedSize = downloadState.size > 0L ? downloadState.size : 25L * 1024 * 1024;
                            // free space needed: what is still missing plus 1.6 times the file size
                            long requiredSpace = (long)((double)expectedSize * 1.6) + Math.max(0L, expectedSize - length);
                            boolean lowDiskSpace = false;
                            try {
                                // A file with no parent directory is measured against the
                                // service's files directory.
                                File parentFile = downloadState.file.getParentFile();
                                if (parentFile == null) {
                                    parentFile = apkDownloadService.getFilesDir();
                                }
                                if (parentFile.getUsableSpace() < requiredSpace) {
                                    lowDiskSpace = true;
                                }
                            }
                            catch (Throwable throwable) {
                                // if the space can't be checked, go on
                            }
                            if (lowDiskSpace) {
                                apkDownloadService.reportProgress(downloadState, "waiting", "disk", true);
                                apkDownloadService.waitForSignal(30_000L);
                                continue;
                            }
                            boolean noNetwork = false;
                            try {
                                ConnectivityManager connectivityManager = apkDownloadService.getConnectivityManager();
                                Network network = connectivityManager == null ? null : connectivityManager.getActiveNetwork();
                                if (network == null) {
                                    noNetwork = true;
                                } else {
                                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                                    // 12: NET_CAPABILITY_INTERNET
                                    if (networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                        noNetwork = true;
                                    }
                                }
                            }
                            catch (Throwable throwable) {
                                // if the network can't be checked, go on
                            }
                            if (noNetwork) {
                                apkDownloadService.reportProgress(downloadState, "waiting", "net", true);
                                apkDownloadService.waitForSignal(30_000L);
                                continue;
                            }
                            // A pending switch request is consumed before the attempt, so
                            // skipRoute runs once for each request.
                            if (apkDownloadService.switchRequested) {
                                apkDownloadService.switchRequested = false;
                                apkDownloadService.skipRoute(downloadState);
                            }
                            apkDownloadService.reportProgress(downloadState, "waiting", "connect", true);
                            // outcome of the attempt, by ordinal
                            switch (apkDownloadService.download(downloadState).ordinal()) {
                                case 0: {
                                    // Leaving the inner loop resets the retry count, and the short
                                    // pause comes before the next pass.
                                    apkDownloadService.waitForSignal(300L);
                                    break attempts;
                                }
                                case 1: {
                                    if (apkDownloadService.verify(downloadState)) break downloading;
                                    continue;
                                }
                                // Moves to the next route at once and clears any pending request,
                                // so the check above does not skip a second route.
                                case 5: {
                                    apkDownloadService.switchRequested = false;
                                    apkDownloadService.skipRoute(downloadState);
                                    continue;
                                }
                                case 6: {
                                    break attempts;
                                }
                                // Ends the job without verifying the file.
                                case 7: {
                                    break downloading;
                                }
                                case 8: {
                                    apkDownloadService.reportProgress(downloadState, "waiting", "disk", true);
                                    apkDownloadService.waitForSignal(30_000L);
                                    continue;
                                }
                                default: {
                                    apkDownloadService.reportProgress(downloadState, "waiting", "server", true);
                                    // The delay index stops growing at 5, so every retry after the
                                    // fifth waits retryDelays[5]; the array needs at least six
                                    // entries.
                                    apkDownloadService.waitForSignal(ApkDownloadService.retryDelays[retryCount <= 5 ? retryCount : 5]);
                                    retryCount++;
                                    continue;
                                }
                            }
                        }
                    }
                }
                catch (Throwable throwable) {
                    // Any failure in the loop is reported as suspended, unless the state was
                    // stopped on purpose.
                    try {
                        if (!downloadState.stopped) {
                            ApkDownloadService.publishStatus(MapsKt.mapOf(new Pair<>("state", "suspended")));
                        }
                    }
                    catch (Throwable throwable2) {
                        // If publishing the status also fails, the service is still stopped when
                        // this state is its task, and then the error is thrown on.
                        if (apkDownloadService.task == downloadState) {
                            apkDownloadService.stopSelf();
                        }
                        throw throwable2;
                    }
                }
                // If the service has moved on to another DownloadState, it is left running for
                // that state.
                if (apkDownloadService.task != downloadState) return;
                apkDownloadService.stopSelf();
                return;
            }
        }
    }
}
