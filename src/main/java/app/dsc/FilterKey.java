package app.dsc;

/**
 * Base class for filter keys used in caching.
 */
public abstract class FilterKey {
    /**
     * Gets the cache key for this filter configuration.
     *
     * @return String key for cache lookup
     */
    public abstract String getCacheKey();
}
