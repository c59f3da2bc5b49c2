// Stand-in for the Zidoo box SDK's ZidooFileTool, which can't be had: only the member the dream calls.
package com.zidoo.custom.file;

import android.os.Environment;

import java.io.File;

public class ZidooFileTool {

    /** The folder of that name on the device's flash (external storage), ending in "/". */
    public static String getFlashPath(String name) {
        return new File(Environment.getExternalStorageDirectory(), name).getPath() + "/";
    }
}
