// Stand-in for the Zidoo box SDK's ZidooBoxPermissions, which can't be had: only the members the dream calls.
package com.zidoo.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class ZidooBoxPermissions {

    public ZidooBoxPermissions(Context context) {
    }

    /** Checks that the app may read pictures from storage; runs onGranted or onDenied where given. */
    public boolean checkPermissionsOnlyPictrue(Context context, Runnable onGranted, Runnable onDenied) {
        boolean granted = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            Log.w("ZidooBoxPermissions", context.getPackageName() + " lacks the storage permission for pictures");
        }
        Runnable next = granted ? onGranted : onDenied;
        if (next != null) {
            next.run();
        }
        return granted;
    }
}
