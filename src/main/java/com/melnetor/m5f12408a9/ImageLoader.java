/*
 * Binds images by address to ImageViews. A cache hit is shown at once; otherwise the placeholder
 * is set, and one of three worker threads downloads, decodes and caches the bitmap, then posts it
 * to the main thread. When the image arrives, the view-to-address map decides whether the view
 * still wants it.
 */
package com.melnetor.m5f12408a9;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images by address in list rows: the cached bitmap at once, else the placeholder while it
 * downloads in the background.
 */
public class ImageLoader {
    /**
     * Entries are removed only by clearCache.
     */
    private MemoryCache memoryCache = new MemoryCache();
    /**
     * The address each view was last given. ListView reuses row views, so a download only lands
     * on a view that still wants its address.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService executorService = Executors.newFixedThreadPool(3);
    private Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        // Recorded before anything else, so a later call for the same view, even a cache hit,
        // supersedes any download still running for it.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholder);
        // With no address, the placeholder stays and no download starts.
        if (url == null || url.isEmpty()) {
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream input = new URL(url).openStream();
                    final Bitmap downloaded = BitmapFactory.decodeStream(input);
                    input.close();
                    // Data that cannot be decoded leaves the placeholder and caches nothing.
                    if (downloaded == null) {
                        return;
                    }
                    memoryCache.put(url, downloaded);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // For example, a reused row is given slow.png and then small.png.
                            // slow.png lands later, but the map now says small.png, so that image
                            // is dropped.
                            if (url.equals(imageViews.get(imageView))) {
                                imageView.setImageBitmap(downloaded);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
