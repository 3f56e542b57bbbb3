/*
 * Loads video thumbnails for content URIs into ImageViews off the main thread and keeps decoded
 * bitmaps in a shared memory cache. load serves cache hits at once; otherwise it queues a job on a
 * two-thread pool that calls decode, caches the result and posts it to the main thread. Each view
 * carries its URI as a tag, so a late result for a rebound view is dropped. close sets a volatile
 * flag checked at every stage, cancels running decodes, stops the pool and empties the cache.
 */
package com.zenretec.amazingplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class VideoThumbnailLoader implements AutoCloseable {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With 32 queued jobs, a new request discards the oldest waiting one.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 2, 20, TimeUnit.SECONDS, new LinkedBlockingDeque<>(32), new ThreadPoolExecutor.DiscardOldestPolicy());
    private final Set<CancellationSignal> requests = Collections.synchronizedSet(new HashSet<>());
    // Cache size is measured in bytes of bitmap memory.
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    private volatile boolean closed;
    VideoThumbnailLoader(Context context) {
        // Core-thread timeout lets both idle threads exit after 20 seconds.
        this.context = context.getApplicationContext(); workers.allowCoreThreadTimeOut(true);
    }
    void load(String uri, ImageView view) {
        // Clearing the image stops a recycled view from showing its previous item while loading.
        view.setTag(uri); view.setImageBitmap(null);
        Bitmap memory = cache.get(uri); if (memory != null) { view.setImageBitmap(memory); return; }
        final Uri parsed = Uri.parse(uri); if (closed || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(parsed.getScheme())) return;
        workers.execute(() -> {
            if (closed || Thread.currentThread().isInterrupted()) return;
            // Checks the cache again because another job for the same URI may have finished first.
            Bitmap bitmap = cache.get(uri); if (bitmap == null) bitmap = decode(parsed);
            if (bitmap == null || closed) return; cache.put(uri, bitmap); final Bitmap frame = bitmap;
            // Drops the frame if the view was bound to another URI before this ran.
            main.post(() -> { if (!closed && uri.equals(view.getTag())) view.setImageBitmap(frame); });
        });
    }
    // Picks the best thumbnail API available for the running platform version.
    private Bitmap decode(Uri uri) {
        // Registering the signal lets close cancel this decode mid-flight; finally removes it on
        // every path.
        CancellationSignal cancel = new CancellationSignal(); requests.add(cancel);
        try {
            if (closed) return null;
            if (Build.VERSION.SDK_INT >= 29) return context.getContentResolver().loadThumbnail(uri, new Size(320, 180), cancel);
            if (Build.VERSION.SDK_INT >= 27) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // A time of -1 lets the retriever pick a representative frame, scaled to fit
                // 320x180.
                try { retriever.setDataSource(context, uri); return retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 320, 180); }
                finally { retriever.release(); }
            }
            // Works only for MediaStore URIs ending in a numeric id; others fall through to null.
            if (MediaStore.AUTHORITY.equals(uri.getAuthority())) { long id = ContentUris.parseId(uri); return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null); }
        } catch (Exception ignored) {} finally { requests.remove(cancel); }
        return null;
    }
    @Override public void close() {
        closed = true;
        // Iterating a synchronized set requires holding its lock while workers add and remove
        // signals.
        synchronized (requests) { for (CancellationSignal request : requests) request.cancel(); }
        // shutdownNow interrupts workers and drops queued jobs; removing callbacks discards
        // results already posted.
        workers.shutdownNow(); main.removeCallbacksAndMessages(null); cache.evictAll();
    }
}
