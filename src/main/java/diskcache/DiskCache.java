package diskcache;

import editor.CacheEditor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * A key-value store on disk: one file per key in one directory. A value is written through an
 * editor and appears only when the editor commits; one editor per key at a time.
 */
public final class DiskCache {

    private final File directory;
    /**
     * Keys that have an open editor. Guarded by this object's lock.
     */
    private final Set<String> editing = new HashSet<>();

    private DiskCache(File directory) {
        this.directory = directory;
    }

    /**
     * Opens the store in the directory, creating it if needed.
     */
    public static DiskCache open(File directory) throws IOException {
        // An existing directory is used as it is. A path that is a file, or one that cannot be
        // made, fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create cache directory " + directory);
        }
        return new DiskCache(directory);
    }

    /**
     * The committed value of the key, or null when there is none.
     */
    public synchronized CacheSnapshot get(String key) throws IOException {
        // The key is the file name, so it must be a valid name without a path separator.
        File file = new File(directory, key);
        if (!file.isFile()) {
            return null;
        }
        // Reads the whole file into memory, so the snapshot holds no open file.
        return new CacheSnapshot(new InputStream[]{new ByteArrayInputStream(Files.readAllBytes(file.toPath()))});
    }

    /**
     * An editor for the key, or null while another editor of the key is open.
     */
    public synchronized CacheEditor edit(String key) throws IOException {
        // add returns false when the key is already in the set, which means another editor is
        // open.
        if (!editing.add(key)) {
            return null;
        }
        // The new value goes to key.tmp, so get sees only committed values.
        return new CacheEditor(this, key, new File(directory, key + ".tmp"), new File(directory, key));
    }

    /**
     * Deletes the value of the key; true when no value is left.
     */
    public synchronized boolean remove(String key) throws IOException {
        File file = new File(directory, key);
        // A missing file counts as removed. An open editor's temporary file is left alone.
        return !file.exists() || file.delete();
    }

    /**
     * Called by an editor once it has committed.
     */
    public synchronized void release(String key) {
        // Frees the key for the next edit. Releasing a key that is not held has no effect.
        editing.remove(key);
    }
}
