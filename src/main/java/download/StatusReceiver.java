/*
 * Passes the result of a PackageInstaller session to the ApkInstallerModule it was built with;
 * only kind 0 has a branch, so a receiver of any other kind does nothing. Pending user action
 * keeps the session open: the confirmation intent is stored on the module, shown if present, and
 * "pending" is emitted. Every other status first calls done() on the module and then emits
 * "success" for STATUS_SUCCESS or "failure" for anything else, with the code and message.
 */
package download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.zenvelor.ApkInstallerModule;

/**
 * Kind 0: owner is an ApkInstallerModule, and the install session's status is passed on to it.
 */
public final class StatusReceiver extends BroadcastReceiver {
    public StatusReceiver(int i, Object owner) {
        kind = i;
        this.owner = owner;
    }

    public final int kind;

    public final Object owner;

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                ApkInstallerModule module = (ApkInstallerModule) owner;
                // A broadcast with no status extra reads as STATUS_FAILURE; this is why
                // Robolectric's own answer to a commit surfaces as "failure".
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // The system asks the user to confirm; install() shows it again while the session is open.
                    Intent confirm = module.confirmIntentOf(intent);
                    // Stored even when null, which clears a confirmation left from an earlier
                    // prompt.
                    module.pendingConfirm = confirm;
                    if (confirm != null) {
                        try {
                            Activity currentActivity = module.ctx.getCurrentActivity();
                            (currentActivity == null ? module.ctx : currentActivity).startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Throwable unused) {
                        }
                    }
                    module.emit("pending", status, message);
                    return;
                }
                // done() runs before the event, so when JS hears "success" the module already
                // holds no pending confirmation.
                module.done();
                module.emit(status == PackageInstaller.STATUS_SUCCESS ? "success" : "failure", status, message);
            }
        }
    }
}
