/*
 * An unbounded bitmap cache keyed by address. Entries stay until clear, and a missing key returns
 * null, which ImageLoader treats as a miss.
 */
package com.melnetor.m5f12408a9;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloaded bitmaps keyed by image address. Shared between the download threads and the main
 * thread, so the map is synchronized.
 */
public class MemoryCache {
    /**
     * HashMap accepts a null key, so get(null) simply returns null.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
