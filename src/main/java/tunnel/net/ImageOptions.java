package tunnel.net;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * The Glide options every app image load starts from.
 */
public final class ImageOptions {

    private ImageOptions() {
    }

    /**
     * Keeps both the downloaded and the decoded image on disk, so a chat image scrolled back into
     * view is not fetched again.
     */
    public static RequestOptions defaults() {
        return new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
    }
}
