package app.cache;

import java.io.File;
import java.io.FileFilter;

/** The files in the cache directory, copies shared earlier. */
public final class CachedFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isFile();
    }
}
