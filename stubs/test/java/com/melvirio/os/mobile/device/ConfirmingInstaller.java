// Stand-in for the device's package installer (test class path only): a committed session is
// answered as the system installer does when the user must confirm, with STATUS_PENDING_USER_ACTION
// and the intent of the confirm screen, where Robolectric's installer sends a result with no status.
package com.melvirio.os.mobile.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class ConfirmingInstaller extends ShadowPackageInstaller.ShadowSession {
    /** The action of the system installer's confirm screen. */
    public static final String CONFIRM_ACTION = "android.content.pm.action.CONFIRM_INSTALL";

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        int sessionId = ReflectionHelpers.getField(this, "sessionId");
        // Every commit gets this status, whatever the session holds, whereas a device may install
        // at once without asking the user or report a failure.
        Intent status = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM_ACTION));
        try {
            Context context = RuntimeEnvironment.getApplication();
            statusReceiver.sendIntent(context, 0, status, null, null);
        } catch (IntentSender.SendIntentException cancelled) {
            // The app cancelled its callback: nobody waits for the status.
        }
    }
}
