/*
 * Fetches a URL with a plain GET and returns its body as a string.
 */
package com.galdaren.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpConnectionUtil {

    /**
     * 以GET方式读取url的内容
     */
    public static String getHttpContent(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The whole body is decoded as UTF-8, whatever charset the server names; an error
            // status throws IOException from getInputStream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
