package platform;

import android.content.Intent;

public final class IntentHelper {
    private IntentHelper() {
    }

    /** API 33 and later: the typed read of the confirmation intent. */
    public static Intent getConfirmIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
