package diskcache;

import java.io.InputStream;

/**
 * A value read from the cache, held in memory.
 */
public final class CacheSnapshot {

    /**
     * One stream per value. DiskCache.get always gives a single stream over the whole file.
     */
    public final InputStream[] streams;

    public CacheSnapshot(InputStream[] streams) {
        this.streams = streams;
    }
}
