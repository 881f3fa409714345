package com.nortanex.androidutils.widget.imageview;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * Fresco image view with the loaders TioImageView builds on: URLs go through resolveUrl, radii
 * and border widths are in dp, and the view can size itself to the image.
 */
public class WtImageView extends SimpleDraweeView {

    /**
     * Display size, {width, height} in px, for an image of the given size.
     */
    public interface SizeCalculator {
        int[] calculate(int width, int height);
    }

    public WtImageView(Context context) {
        super(context);
    }

    public WtImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WtImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Maps a URL before loading; unchanged here.
     */
    protected String resolveUrl(String url) {
        return url;
    }

    public void loadUrl(String url) {
        setImageURI(Uri.parse(String.valueOf(resolveUrl(url))));
    }

    public void displayUrl(String url, boolean autoPlayAnimations) {
        setController(Fresco.newDraweeControllerBuilder()
                .setOldController(getController())
                .setAutoPlayAnimations(autoPlayAnimations)
                .setUri(Uri.parse(String.valueOf(resolveUrl(url))))
                .build());
    }

    public void setRoundRadius(float radiusDp) {
        RoundingParams params = getHierarchy().getRoundingParams();
        if (params == null) {
            params = new RoundingParams();
        }
        getHierarchy().setRoundingParams(params.setCornersRadius(dp(radiusDp)));
    }

    /**
     * Gives the view rounding params with no rounding, which a border needs.
     */
    public void prepareBorder() {
        if (getHierarchy().getRoundingParams() == null) {
            getHierarchy().setRoundingParams(new RoundingParams());
        }
    }

    /**
     * Draws a border on the current rounding params (setRoundRadius or prepareBorder makes them).
     */
    public void setBorder(int color, float widthDp) {
        RoundingParams params = getHierarchy().getRoundingParams();
        if (params != null) {
            getHierarchy().setRoundingParams(params.setBorder(color, dp(widthDp)));
        }
    }

    /**
     * Sizes the view for an image of width x height px. With a fixed width the view is that wide
     * and as high as the image's aspect gives, the height at most maxAspect times the width;
     * otherwise the view takes the size as it is.
     */
    public void setImageSize(int width, int height, Float maxAspect, Integer fixedWidth) {
        int w = width;
        int h = height;
        if (fixedWidth != null && width > 0) {
            w = fixedWidth;
            float aspect = (float) height / width;
            if (maxAspect != null) {
                aspect = Math.min(aspect, maxAspect);
            }
            h = Math.max(1, Math.round(w * aspect));
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(w, h);
        }
        params.width = w;
        params.height = h;
        setLayoutParams(params);
    }

    /**
     * Shows the image in a square of startWidth px until it has loaded, then sizes the view by the
     * calculator when given, else by setImageSize with maxAspect and fixedWidth.
     */
    public void loadWithAutoSize(String url, int startWidth, SizeCalculator calculator, Float maxAspect, Integer fixedWidth) {
        setImageSize(startWidth, startWidth, null, null);
        setController(Fresco.newDraweeControllerBuilder()
                .setOldController(getController())
                .setAutoPlayAnimations(true)
                .setUri(Uri.parse(String.valueOf(resolveUrl(url))))
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo info, Animatable animatable) {
                        if (info == null || info.getWidth() <= 0 || info.getHeight() <= 0) {
                            return;
                        }
                        if (calculator != null) {
                            int[] size = calculator.calculate(info.getWidth(), info.getHeight());
                            setImageSize(size[0], size[1], null, null);
                        } else {
                            setImageSize(info.getWidth(), info.getHeight(), maxAspect, fixedWidth);
                        }
                    }
                })
                .build());
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
