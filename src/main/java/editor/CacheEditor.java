package editor;

import diskcache.DiskCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a new value for one key into a temporary file, which replaces the old value on commit.
 */
public final class CacheEditor {

    private final DiskCache cache;
    private final String key;
    private final File tempFile;
    private final File file;

    public CacheEditor(DiskCache cache, String key, File tempFile, File file) {
        this.cache = cache;
        this.key = key;
        this.tempFile = tempFile;
        this.file = file;
    }

    public OutputStream newOutputStream() throws IOException {
        return new FileOutputStream(tempFile);
    }

    public void commit() throws IOException {
        try {
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            cache.release(key);
        }
    }
}
