package tunnel.net;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * A long press on an image in the viewer: the viewer, the image view, its page and URL.
 */
public interface ImageActionListener {
    void onImageAction(FragmentActivity activity, View view, int position, String url);
}
