/*
 * Shows images in ImageViews. Repeat paths are served from a memory cache, and new ones are read
 * from a URL or a local file on a fixed set of daemon worker threads that share one task deque.
 * Each worker decodes a bitmap, caches it and posts it to the main thread. There the bitmap is set
 * only if the view's tag still equals that path, so a recycled view is not overwritten by a stale
 * load.
 */
package com.eltator.gamesdk.net.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Loads images into ImageViews on worker threads, keeping the bitmaps in an LruCache. The workers
 * take queued tasks newest-first (LIFO) or oldest-first (FIFO).
 */
public class ImageLoader {
    public enum Type {
        FIFO, LIFO
    }

    private static ImageLoader instance;

    private final Type type;
    private final LinkedBlockingDeque<Runnable> tasks = new LinkedBlockingDeque<>();
    private final LruCache<String, Bitmap> cache;

    private ImageLoader(int threadCount, Type type) {
        this.type = type;
        // The cache holds at most an eighth of the heap limit, counted in bitmap bytes. With a 256
        // MiB limit that is 32 MiB, and a 100×100 ARGB_8888 bitmap counts 40,000 bytes.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        // All workers block on the same deque. LIFO takes the newest task first, so the latest
        // requested image loads before older queued ones. With threadCount 0 no worker starts and
        // uncached loads never run.
        for (int i = 0; i < threadCount; i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            (type == Type.LIFO ? tasks.takeLast() : tasks.takeFirst()).run();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "ImageLoader-" + i);
            // Daemon threads do not keep the process alive; an interrupt ends a worker's loop.
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Only the first call's threadCount and type count; later calls get the same loader whatever
     * they pass.
     */
    public static synchronized ImageLoader getInstance(int threadCount, Type type) {
        if (instance == null) {
            instance = new ImageLoader(threadCount, type);
        }
        return instance;
    }

    /**
     * Shows the image at path in imageView: from the cache, or else read from the URL (isFromNet)
     * or the file path by a worker. A view tagged with another path since then keeps its image.
     */
    public void loadImage(final String path, final ImageView imageView, final boolean isFromNet) {
        imageView.setTag(path);
        Bitmap cached = cache.get(path);
        // A cache hit sets the bitmap on the caller's thread, so loadImage is meant to be called
        // where the view may be touched.
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        tasks.add(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = isFromNet ? download(path) : BitmapFactory.decodeFile(path);
                // A failed read caches nothing, so the next loadImage for that path tries again.
                if (bitmap == null) {
                    return;
                }
                cache.put(path, bitmap);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.i("ImageLoader", "download failed: " + url, e);
            return null;
        }
    }
}
