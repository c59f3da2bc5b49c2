// Stand-in for the Zidoo box SDK's ZidooBoxPermissions, which can't be had: only the members the dream calls.
package com.zidoo.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class ZidooBoxPermissions {

    public ZidooBoxPermissions(Context context) {
    }

    /** Checks that the app may read pictures from storage and logs it when not; the dream passes null for the rest. */
    public boolean checkPermissionsOnlyPictrue(Context context, Object requester, Object listener) {
        boolean granted = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            Log.w("ZidooBoxPermissions", context.getPackageName() + " lacks the storage permission for pictures");
        }
        return granted;
    }
}
