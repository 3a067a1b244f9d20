/*
 * Computes hex MD5 checksums of streams and files, returning null instead of throwing when hashing
 * fails.
 */
package checksum;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class Checksums {
    /** The hex MD5 of the stream's bytes, closing it; null when it can't be read. */
    public static String md5OfStream(InputStream in) {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
            // %032x pads with leading zeros, so the result always has 32 hex characters. For
            // example, a digest whose first byte is 0x0a still starts with "0a".
            return String.format("%032x", new BigInteger(1, md5.digest()));
        } catch (Exception e) {
            return null;
        }
    }

    public static String md5OfFile(File file) {
        try {
            // A missing file fails in the FileInputStream constructor and also yields null.
            return md5OfStream(new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }
}
