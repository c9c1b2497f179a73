/*
 * Holds two stateless static helpers: an MD5 digest rendered as lower-case hex, and a blocking
 * HTTP GET that returns the response body decoded as UTF-8.
 */
package net.evnemex.tvteam.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

    /**
     * The MD5 digest of the text's UTF-8 bytes, as lower-case hex.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // A 16-byte MD5 digest yields 32 characters; for a byte, %02x prints its
                // two's-complement value, so (byte) -1 becomes "ff" and 10 becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Java platform must provide MD5 and UTF-8, so this branch turns checked
            // exceptions into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Blocking HTTP GET; the body comes back as text. A failed request throws an IOException.
     */
    public static String getFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; each chunk is copied
            // up to the count actually read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            // In finally, so the connection is released even when getInputStream or read throws.
            connection.disconnect();
        }
    }
}
