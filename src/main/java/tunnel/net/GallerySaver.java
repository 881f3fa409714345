/*
 * Both saves run on one shared single-thread executor, so they happen one at a time, in the order
 * they were submitted. Each save builds a Writer and passes it to write. write inserts a
 * MediaStore row in the external images collection, opens an output stream to it and runs the
 * Writer. The boolean result goes to deliver, which posts it to the main looper.
 */
package tunnel.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Writes images into the device's image collection (Pictures), off the main thread; the callback
 * gets true or false on the main thread.
 */
public final class GallerySaver {

    public interface Callback {
        void onSaved(boolean saved);
    }

    /**
     * One worker thread serializes all saves and keeps disk and network work off the caller's
     * thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private GallerySaver() {
    }

    public static void saveBitmap(Context context, Bitmap bitmap, Bitmap.CompressFormat format, Callback callback) {
        // The application context is used so the queued task does not hold the caller's activity.
        Context app = context.getApplicationContext();
        // Any format other than PNG is labelled image/jpeg.
        String mime = format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg";
        executor.execute(() -> deliver(callback, write(app, mime, out -> {
            // Quality 95. A false return from compress becomes an IOException, so write deletes
            // the half-made entry and reports false.
            if (!bitmap.compress(format, 95, out)) {
                throw new IOException("compress failed");
            }
        })));
    }

    /**
     * Downloads the URL and saves what it returns with the given MIME type.
     */
    public static void saveFile(Context context, String url, String mimeType, Callback callback) {
        Context app = context.getApplicationContext();
        executor.execute(() -> {
            boolean saved = false;
            // The response is closed by try-with-resources, and the whole body is read into memory
            // before anything is written.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                ResponseBody body = response.body();
                // A non-2xx status or a missing body leaves saved false and does not touch the
                // gallery.
                if (response.isSuccessful() && body != null) {
                    byte[] bytes = body.bytes();
                    saved = write(app, mimeType, out -> out.write(bytes));
                }
            } catch (IOException | RuntimeException e) {
                // Network and write failures are only logged, and the callback still receives
                // false.
                Log.w("GallerySaver", "download failed: " + url, e);
            }
            deliver(callback, saved);
        });
    }

    private interface Writer {
        void writeTo(OutputStream out) throws IOException;
    }

    private static boolean write(Context context, String mimeType, Writer writer) {
        ContentResolver resolver = context.getContentResolver();
        // The extension is the part after the slash, lowercased: "image/png" gives "png" and
        // "image/jpeg" gives "jpeg". Without a slash, indexOf returns -1, so the whole type is
        // used.
        String extension = mimeType.substring(mimeType.indexOf('/') + 1).toLowerCase(Locale.ROOT);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + "." + extension);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // RELATIVE_PATH exists only from API 29. Older versions leave the file in the collection's
        // default location.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // No row was created, so there is nothing to clean up.
                return false;
            }
            // The stream is closed before true is returned, so the data is flushed by the time
            // success is reported.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("no stream for " + uri);
                }
                writer.writeTo(out);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w("GallerySaver", "save failed", e);
            if (uri != null) {
                // Removes the row inserted above, so a failed save leaves no empty image entry
                // behind.
                resolver.delete(uri, null, null);
            }
            return false;
        }
    }

    private static void deliver(Callback callback, boolean saved) {
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) {
            mainHandler.post(() -> callback.onSaved(saved));
        }
    }
}
