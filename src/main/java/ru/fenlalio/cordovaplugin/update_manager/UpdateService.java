/*
 * Relaunches the app when the system reports that this package was replaced, as after an update
 * install, or that booting finished. Other actions are ignored.
 */
package ru.fenlalio.cordovaplugin.update_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class UpdateService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                startApplication(context);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                startApplication(context);
                break;
        }
    }

    private void startApplication(Context context) {
        PackageManager manager = context.getPackageManager();
        Intent i = null;

        // The launch intent is null when the package has no launcher activity. NEW_TASK is
        // required to start an activity from a receiver's context.
        i = manager.getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
