/*
 * Gzip-compresses a string and returns the compressed bytes packed into a String, one char per
 * byte, so no byte is altered; null or empty input comes back unchanged.
 */
package cn.com.prirarix.mohoosdklite.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static String compressGzip(String primStr) throws IOException {

        if (primStr == null || primStr.length() == 0) {
            return primStr;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        // getBytes uses the platform default charset.
        gzip.write(primStr.getBytes());
        gzip.close();
        return out.toString("ISO-8859-1");
    }
}
