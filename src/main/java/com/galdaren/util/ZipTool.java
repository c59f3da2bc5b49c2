/*
 * Unpacks a zip file into a folder, copying every entry through one buffer whose size the
 * constructor fixes.
 */
package com.galdaren.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipTool {

    private final int mBufferSize;

    public ZipTool(int bufferSize) {
        mBufferSize = bufferSize;
    }

    /**
     * 解压zipPath到folder
     */
    public void unZip(String zipPath, String folder) {
        byte[] buffer = new byte[mBufferSize];
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made first, because a zip may list a file before its folder
                // entry or without one.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    // read returns -1 at the end of the current entry only, so this loop copies
                    // just one entry.
                    while ((n = zis.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // A failure stops the whole unpack and is only logged, and any files already written
            // stay; the caller gets no signal.
            AppLog.d("unZip " + zipPath + " failed: " + e);
        }
    }
}
