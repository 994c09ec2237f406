/*
 * Writes one key's new value into a temporary file and, on commit, moves that file over the
 * committed one, so a reader of the cache sees either the old bytes or the new ones. The key stays
 * held in DiskCache's editing set until release: after commit, or when opening, writing or closing
 * the stream fails. A caller opens the stream, writes, closes it, then commits.
 */
package editor;

import diskcache.DiskCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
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

    /**
     * The stream of the new value. A write that fails gives the key back, since the caller then
     * never commits.
     */
    public OutputStream newOutputStream() throws IOException {
        OutputStream out;
        try {
            out = new FileOutputStream(tempFile);
        } catch (IOException e) {
            cache.release(key);
            throw e;
        }
        // Each failing write or close frees the key before rethrowing, so a later edit of the key
        // gets an editor instead of null.
        return new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    out.write(b, off, len);
                } catch (IOException e) {
                    cache.release(key);
                    throw e;
                }
            }

            @Override
            public void write(int b) throws IOException {
                // One byte goes through the array write, so it shares that method's release on
                // failure.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void close() throws IOException {
                try {
                    out.close();
                } catch (IOException e) {
                    cache.release(key);
                    throw e;
                }
            }
        };
    }

    public void commit() throws IOException {
        try {
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // The key is freed even when the move throws, for example where the file system cannot
            // move atomically.
            cache.release(key);
        }
    }
}
