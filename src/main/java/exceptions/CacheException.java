package exceptions;

/**
 * A cache entry that cannot be trusted, for example one holding a class the cache never stores.
 */
public final class CacheException extends RuntimeException {

    /**
     * Unchecked, so it passes through callers that declare no throws clause.
     */
    public CacheException(String message) {
        super(message);
    }
}
