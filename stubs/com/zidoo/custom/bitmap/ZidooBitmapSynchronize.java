// Stand-in for the Zidoo box SDK's ZidooBitmapSynchronize, which can't be had: only the member the dream calls.
package com.zidoo.custom.bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ZidooBitmapSynchronize {

    /** Downloads url into folder/fileName. */
    public static void downloadBitmapRecycle(String url, String folder, String fileName) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, new File(folder, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
