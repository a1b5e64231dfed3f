/*
 * Adapts androidx LruCache to ImageMemoryCache: entries weigh their stored size, and each removed
 * entry, whether evicted, replaced or removed, goes to the owner's overflow cache.
 */
package app.imagecache;

import androidx.collection.LruCache;

import app.imagecache.MemoryCache.CacheKey;

public final class LruCacheBridge extends LruCache<CacheKey, ImageMemoryCache.CacheValue> {

    final ImageMemoryCache cache;

    LruCacheBridge(int maxSize, ImageMemoryCache cache) {
        super(maxSize);
        this.cache = cache;
    }

    @Override
    protected void entryRemoved(boolean evicted, CacheKey key, ImageMemoryCache.CacheValue oldValue,
            ImageMemoryCache.CacheValue newValue) {
        // hand the removed item over to the overflow cache
        ImageMemoryCache.getSecondary(cache).put(key, oldValue.getBitmap(),
                oldValue.getMetadata(), oldValue.getSize());
    }

    @Override
    protected int sizeOf(CacheKey key, ImageMemoryCache.CacheValue value) {
        // The stored size keeps an entry's weight constant while it is cached.
        return value.getSize();
    }
}
