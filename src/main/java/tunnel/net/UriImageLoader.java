package tunnel.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Loads local or remote images by Uri.
 */
public interface UriImageLoader {

    void loadImage(Context context, Uri uri, ImageView imageView);

    void loadImageAsBitmap(Context context, Uri uri, ImageView imageView);

    void loadAnimatedImage(Context context, Uri uri, ImageView imageView);

    /**
     * Blocks until the bitmap is decoded at the given size.
     */
    Bitmap loadBitmap(Context context, Uri uri, int width, int height) throws Exception;
}
