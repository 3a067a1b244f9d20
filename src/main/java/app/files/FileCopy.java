/*
 * Copies files on disk and copies a content URI's bytes into a local file. The URI copy is checked
 * by computing the MD5 of the source, which is opened a second time, and comparing it with the MD5
 * of the written file. copyUriToFile catches every failure, including the IOExceptions it raises
 * itself, and rethrows it through sneakyThrow. Because of that, the method declares no checked
 * exceptions.
 */
package app.files;

import android.content.Context;
import android.net.Uri;

import checksum.Checksums;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileCopy {
    /** Copies source to target, replacing target. */
    public static void copy(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the uri's content into directory/fileName and verifies it by MD5. Every failure,
     * checked ones included, propagates unchecked.
     */
    public static File copyUriToFile(Context context, Uri uri, File directory, String fileName) {
        try {
            // A null context or content resolver becomes an IOException, which the outer catch
            // rethrows unchanged.
            if (context == null || context.getContentResolver() == null) {
                throw new IOException("no content resolver");
            }
            if (uri == null) {
                throw new IOException("no uri");
            }
            InputStream sourceStream = context.getContentResolver().openInputStream(uri);
            File targetFile = new File(directory, fileName);
            // An existing file is replaced, not appended to.
            if (targetFile.exists()) {
                // The result of delete is ignored; the FileOutputStream opened below truncates the
                // file anyway.
                targetFile.delete();
            }
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(targetFile);
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte chunks until read returns -1. For example, a 10000-byte
                // source is written as 4096, 4096 and 1808 bytes.
                while (true) {
                    int read = sourceStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
            } catch (Throwable th) {
                if (sourceStream != null) {
                    try {
                        sourceStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                throw th;
            }
            // After a complete copy, errors while closing either stream are ignored.
            try {
                sourceStream.close();
            } catch (Exception ignored) {
            }
            try {
                fileOutputStream.close();
            } catch (Exception ignored) {
            }
            // The source is opened a second time to checksum it; a null checksum counts as a
            // mismatch.
            String sourceChecksum = Checksums.md5OfStream(context.getContentResolver().openInputStream(uri));
            String targetChecksum = Checksums.md5OfFile(targetFile);
            // The source checksum is tested for null first, and a null target checksum never
            // equals a non-null one, so any unreadable side fails the check.
            if (sourceChecksum != null && sourceChecksum.equals(targetChecksum)) {
                return targetFile;
            }
            throw new IOException("Copy uri to file: MD5 checksum mismatch");
        } catch (Throwable th) {
            // sneakyThrow never returns. The throw statement only lets this method end without a
            // return value.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does no runtime check and the original throwable object leaves
        // unchanged.
        throw (T) thrown;
    }
}
