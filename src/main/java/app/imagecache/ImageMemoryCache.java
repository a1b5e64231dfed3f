/*
 * Caches bitmaps with their metadata in a size-bounded LRU map and sends whatever leaves that map,
 * or is too big to enter it, to an OverflowCache. The LruCacheBridge holds the entries and reaches
 * the overflow cache through getSecondary on each removal, so eviction, replacement, removal and
 * trimming all end there. Sizes are allocation sizes, so maxSize uses that unit.
 */
package app.imagecache;

import android.graphics.Bitmap;

import app.imagecache.MemoryCache.CacheKey;
import app.imagecache.MemoryCache.CacheResult;
import imageutil.BitmapSizes;

import java.util.Map;

/**
 * Intended for in-memory caching of bitmaps. Items that are too large, or that are
 * removed from the memory cache, are handed to the passed OverflowCache.
 */
public final class ImageMemoryCache implements ImageCache {
    private final OverflowCache secondary;
    private final LruCacheBridge lruCache;

    public ImageMemoryCache(int maxSize, OverflowCache secondary) {
        // Set before the bridge is built with this, because the bridge reads it back on removals.
        this.secondary = secondary;
        this.lruCache = new LruCacheBridge(maxSize, this);
    }

    public static final OverflowCache getSecondary(ImageMemoryCache cache) {
        return cache.secondary;
    }

    @Override
    public void trimMemory(int level) {
        // 40 and above: app is in the background; 10..19: device is running low on memory
        if (level >= 40) {
            evictAll();
        } else if (10 <= level && level < 20) {
            // Levels 10 to 19 trim to half the current size, e.g. 6000 becomes 3000; other levels
            // below 40 change nothing.
            lruCache.trimToSize(getSize() / 2);
        }
    }

    @Override
    public CacheResult get(CacheKey cacheKey) {
        CacheValue v = this.lruCache.get(cacheKey);
        if (v != null) {
            return new CacheResult(v.getBitmap(), v.getMetadata());
        }
        return null;
    }

    @Override
    public void put(CacheKey key, Bitmap bitmap, Map<String, Object> metadata) {
        int size = BitmapSizes.getAllocationSize(bitmap);
        // An item bigger than the whole budget, e.g. 1200 against 1000, could never stay, so it
        // skips memory.
        if (size <= this.getMaxSize()) {
            this.lruCache.put(key, new CacheValue(bitmap, metadata, size));
        } else {
            // Any old entry under this key reaches the secondary first, then the new bitmap
            // follows it there.
            this.lruCache.remove(key);
            this.secondary.put(key, bitmap, metadata, size);
        }
    }

    public void evictAll() {
        this.lruCache.evictAll();
    }

    public int getMaxSize() {
        return this.lruCache.maxSize();
    }

    public int getSize() {
        return this.lruCache.size();
    }

    /**
     * Value which is kept in the memory cache.
     */
    static final class CacheValue {
        private final Bitmap bitmap;
        private final Map<String, Object> metadata;
        private final int size;

        public CacheValue(Bitmap bitmap, Map<String, Object> metadata, int size) {
            this.bitmap = bitmap;
            this.metadata = metadata;
            this.size = size;
        }

        public final Bitmap getBitmap() {
            return bitmap;
        }

        public final Map<String, Object> getMetadata() {
            return metadata;
        }

        public final int getSize() {
            return size;
        }
    }
}
