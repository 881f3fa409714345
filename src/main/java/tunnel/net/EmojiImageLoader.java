/*
 * Turns emoji image URLs into bitmaps, trying an in-memory LRU cache, then an optional disk cache,
 * then the network. load answers at once on a memory hit. Otherwise it registers the callback
 * under the URL in pendingCallbacks and, for the first caller of that URL only, schedules
 * fetchAndCache on a pool of three threads. resolveBitmap tries the disk file, then the original
 * URL and its relay form from MediaRelayManager in the order that manager picks. fetchFromUrl does
 * each download and writes the disk file, and fetched bitmaps are posted to the main thread for
 * every waiting callback.
 */
package tunnel.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.nortanex.httpclient.utils.MediaRelayManager;
import com.nortanex.httpclient.utils.NetErrorKind;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EmojiImageLoader {

    private static final EmojiImageLoader instance = new EmojiImageLoader();

    public static EmojiImageLoader getInstance() {
        return instance;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context appContext;

    /**
     * 主内存缓存（Bitmap.getByteCount()，最大 8MB）。
     */
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // Entries are weighed in bytes, e.g. a 64x64 ARGB_8888 bitmap counts 64*64*4 = 16384, so
        // about 512 of those fit in the 8 MB limit.
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * 最多三个线程下载。
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        // Pool threads are named for emoji packs and run at minimum priority, keeping downloads
        // behind other work.
        Thread thread = new Thread(r, "emojipack-img");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * 同一 url 的下载中请求合并，回调在下载成功时同时通知。
     */
    private final Map<String, Set<ImageCallback>> pendingCallbacks = new HashMap<>();

    private EmojiImageLoader() {
    }

    /**
     * 可选：传入 appContext 启用磁盘缓存（cacheDir/emojipack）。
     */
    public void setContext(Context context) {
        // A null context leaves any earlier one in place; only the application context is stored,
        // so the singleton holds no Activity.
        if (context != null) {
            this.appContext = context.getApplicationContext();
        }
    }

    public Bitmap getCachedBitmap(String imageUrl) {
        // Checks memory only, never disk or network, and returns null for an empty URL or a miss.
        return TextUtils.isEmpty(imageUrl) ? null : bitmapCache.get(imageUrl);
    }

    public void load(String imageUrl, ImageCallback callback) {
        if (TextUtils.isEmpty(imageUrl) || callback == null) {
            return;
        }
        Bitmap cached = bitmapCache.get(imageUrl);
        // A memory hit is delivered synchronously on the caller's thread, unlike fetched results,
        // which are posted to the main thread.
        if (cached != null) {
            callback.onBitmap(imageUrl, cached);
            return;
        }
        // The map is guarded by locking on itself, and a key exists only while a download for that
        // URL is queued or running. If a download is pending, the callback just joins its set and
        // no second task starts; being a Set, the same callback added twice is called once.
        synchronized (pendingCallbacks) {
            Set<ImageCallback> callbacks = pendingCallbacks.get(imageUrl);
            if (callbacks != null) {
                callbacks.add(callback);
                return;
            }
            Set<ImageCallback> created = new HashSet<>();
            created.add(callback);
            pendingCallbacks.put(imageUrl, created);
        }
        // Scheduled outside the lock; only the caller that created the set reaches this line.
        executor.execute(() -> fetchAndCache(imageUrl));
    }

    private void fetchAndCache(String imageUrl) {
        Bitmap bitmap = resolveBitmap(imageUrl);
        if (bitmap != null) {
            bitmapCache.put(imageUrl, bitmap);
        }
        Set<ImageCallback> callbacks;
        synchronized (pendingCallbacks) {
            // The set is removed under the lock, so a load arriving after this point starts a new
            // download instead of joining one that has finished.
            callbacks = pendingCallbacks.remove(imageUrl);
        }
        // On failure the callbacks are dropped without being called, and the next load of the URL
        // tries again.
        if (callbacks != null && bitmap != null) {
            mainHandler.post(() -> {
                for (ImageCallback cb : callbacks) {
                    try {
                        cb.onBitmap(imageUrl, bitmap);
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    @Nullable
    private Bitmap resolveBitmap(@NonNull String imageUrl) {
        // 磁盘命中。
        File diskFile = getDiskCacheFile(imageUrl);
        // A zero-length file is treated as a miss, and a file that exists but fails to decode is
        // deleted before the image is fetched again.
        if (diskFile != null && diskFile.exists() && diskFile.length() > 0) {
            Bitmap decoded = BitmapFactory.decodeFile(diskFile.getAbsolutePath());
            if (decoded != null) {
                return decoded;
            }
            //noinspection ResultOfMethodCallIgnored
            diskFile.delete();
        }

        String ossUrl = MediaRelayManager.toRelayUrl(imageUrl);
        String[] urls;
        int[] events;
        // Without a relay form, only the original URL is tried. Otherwise the relay setting
        // decides which of the two goes first, and the event number passed with each attempt tells
        // MediaRelayManager and fetchFromUrl which attempt it is.
        if (ossUrl == null) {
            urls = new String[]{imageUrl};
            events = new int[]{0};
        } else if (MediaRelayManager.isPreferRelay()) {
            urls = new String[]{ossUrl, imageUrl};
            events = new int[]{3, 4};
        } else {
            urls = new String[]{imageUrl, ossUrl};
            events = new int[]{1, 2};
        }

        for (int i = 0; i < urls.length; i++) {
            Object result = fetchFromUrl(imageUrl, urls[i], events[i], diskFile);
            if (result instanceof Bitmap) {
                return (Bitmap) result;
            }
            // Any result that is not a Bitmap is the failure triple from fetchFromUrl.
            Object[] err = (Object[]) result;
            Throwable e = (Throwable) err[0];
            int code = (Integer) err[1];
            boolean hasNext = i < urls.length - 1;
            boolean isOss = events[i] == 3;
            // Stop at the last URL, or when isRetryable declines. A failed alternate-first
            // attempt (event 3) always falls through to the original.
            if (!hasNext || (!isOss && !MediaRelayManager.isRetryable(e, code))) {
                if (!(Boolean) err[2]) {
                    NetErrorKind.reportFailure("emojipack", imageUrl, e, code, -1L, null);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * @return 成功返回 Bitmap；失败返回 Object[]{Throwable, Integer code, Boolean reported}。
     */
    private Object fetchFromUrl(@NonNull String imageUrl, @NonNull String urlStr,
                                int eventType, @Nullable File diskFile) {
        long start = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            // Event 1, the original URL tried first with the relay behind it, gets shorter
            // timeouts (5 s connect, 10 s read) than every other attempt (10 s and 15 s).
            int connectTimeout = eventType == 1 ? 5000 : 10000;
            int readTimeout = eventType == 1 ? 10000 : 15000;
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            int code = conn.getResponseCode();
            // Only status 200 is accepted; any other status is recorded and returned with a null
            // Throwable and reported set to false.
            if (code != 200) {
                MediaRelayManager.recordFailure(eventType, imageUrl, null, code);
                return new Object[]{null, code, false};
            }
            byte[] bytes;
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int r;
                // The whole body is read into memory in 8 KB chunks, since the same bytes are both
                // decoded and written to disk.
                while ((r = is.read(buf)) > 0) {
                    bos.write(buf, 0, r);
                }
                bytes = bos.toByteArray();
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                NetErrorKind.reportFailure("emojipack", imageUrl,
                        new IllegalArgumentException("decode failed, " + bytes.length + " bytes"),
                        System.currentTimeMillis() - start, null);
                // This failure was already reported just above, so the true flag keeps
                // resolveBitmap from reporting it again.
                return new Object[]{new IllegalArgumentException("decode failed"), 404, true};
            }
            NetErrorKind.markSuccess();
            MediaRelayManager.recordSuccess(eventType, imageUrl, System.currentTimeMillis() - start);
            if (diskFile != null) {
                // Bytes are written to a .tmp file and then renamed, so a half-written file never
                // sits under the cache name. If the write or the rename fails (full storage, a
                // name too long), the temp file is removed and the bitmap is still returned.
                File tmp = new File(diskFile.getAbsolutePath() + ".tmp");
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    fos.write(bytes);
                } catch (IOException e) {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                }
                if (!tmp.renameTo(diskFile)) {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                }
            }
            return bitmap;
        } catch (Throwable e) {
            Log.w("EmojiPackLoader", "下表情图失败 " + urlStr + " : " + e);
            MediaRelayManager.recordFailure(eventType, imageUrl, e, 0);
            // Exceptions such as a malformed URL, a timeout or an I/O error map to code 0 and are
            // left for resolveBitmap to report.
            return new Object[]{e, 0, false};
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Nullable
    private File getDiskCacheFile(@NonNull String imageUrl) {
        // Without a context from setContext, or when the directory cannot be created, there is no
        // disk cache and only memory and network are used.
        if (appContext == null) {
            return null;
        }
        File dir = new File(appContext.getCacheDir(), "emojipack");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        String name = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
        return new File(dir, Integer.toHexString(imageUrl.hashCode()) + "_" + name);
    }

    public interface ImageCallback {
        void onBitmap(@NonNull String imageUrl, @NonNull Bitmap bitmap);
    }
}
