/*
 * Adds preset load styles to WtImageView: each method sets rounding, border or scaling and then
 * passes the URL, with known dimensions or sizing hints, to a WtImageView loader. resolveUrl is
 * overridden to go through AppApiConfig.resolve. loadThumbnail builds its Fresco request itself.
 * calculateSize maps an aspect ratio to a bounded display size and also serves as a
 * SizeCalculator.
 */
package com.nortanex.androidutils.widget.imageview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import tunnel.net.AppApiConfig;

public class TioImageView extends WtImageView {
    public TioImageView(Context context) {
        super(context);
    }

    public TioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String resolveUrl(String url) {
        return AppApiConfig.resolve(url);
    }

    public void loadWithWhiteBorder(String url) {
        super.loadUrl(url);
        setRoundRadius(4);
        // As an ARGB int, -1 is opaque white.
        super.setBorder(-1, 1f);
    }

    public void loadRatioImage(String url, int realWidth, int realHeight) {
        setRoundRadius(14);
        super.setBorder(-1, 1f);

        // Caller sizes are used only when both are positive; otherwise loadWithAutoSize receives
        // the same 1.3 ratio and the 160 dp value.
        float defaultRatio = 1.3f;
        int minWidth = SizeUtils.dp2px(160);
        if (realWidth > 0 && realHeight > 0) {
            super.displayUrl(url, true);
            super.setImageSize(realWidth, realHeight, defaultRatio, minWidth);
        } else {
            super.loadWithAutoSize(url, minWidth, null, defaultRatio, minWidth);
        }
    }

    public void loadUnrounded(String url) {
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        getHierarchy().setRoundingParams(null);
        super.displayUrl(url, true);
    }

    public void loadThumbnail(String fitUrl, int fit) {
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        // This is black at alpha 15 of 255, a faint tint shown while the image loads.
        getHierarchy().setPlaceholderImage(new ColorDrawable(0x0f000000));
        setRoundRadius(8);
        // Builds the request directly instead of using displayUrl, so the URL has to go through
        // resolveUrl and StringUtils.null2Length0 here.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(StringUtils.null2Length0(resolveUrl(fitUrl))))
                .setResizeOptions(new ResizeOptions(fit, fit))
                .setImageDecodeOptions(
                        new ImageDecodeOptionsBuilder()
                                .setDecodePreviewFrame(true)
                                .build()
                )
                .build();
        // setOldController lets Fresco reuse the current controller rather than build one per
        // load.
        setController(Fresco.newDraweeControllerBuilder()
                .setOldController(getController())
                .setImageRequest(request)
                .build());
    }

    public void loadScaledImage(String url, int realWidth, int realHeight) {
        setRoundRadius(4);
        super.setBorder(Color.GRAY, 0.1f);

        if (realWidth > 0 && realHeight > 0) {
            // Known dimensions pass through calculateSize first, so the view gets the bounded
            // display size rather than the raw size.
            int[] wh = calculateSize(realWidth, realHeight);
            super.setImageSize(wh[0], wh[1], null, null);
            super.displayUrl(url, true);
        } else {
            // Without dimensions the starting width is calculateSize(1, 1)[0], which is 486, and
            // the same mapping is passed as the SizeCalculator.
            int[] wh = calculateSize(1, 1);
            super.loadWithAutoSize(url, wh[0], new WtImageView.SizeCalculator() {
                @Override
                public int[] calculate(int width, int height) {
                    return TioImageView.calculateSize(width, height);
                }
            }, null, null);
        }
    }

    /**
     * 按宽高比计算显示尺寸
     *
     * @param realWidth
     * @param realHeight
     * @return int[宽,高]
     */
    public static int[] calculateSize(int realWidth, int realHeight) {
        // Non-positive input is treated as a square.
        if (realWidth <= 0 || realHeight <= 0) {
            realWidth = 1;
            realHeight = 1;
        }

        float aspectRatio = (float) realWidth / realHeight;
        float h = 510F;
        float w = 204F;

        // Ratios below 0.4 keep 204 × 510. From 0.4 to 0.5 the width stays 204, so 0.5 gives 204 ×
        // 408. Below 1 the height is 405, so 0.75 gives 303.75 × 405. Below 2 the width is 405, so
        // 1 gives 405 × 405.
        if (!(aspectRatio < 0.4)) {
            if (aspectRatio <= 0.5) {
                h = 204F / aspectRatio;
            } else if (aspectRatio < 1) {
                w = aspectRatio * 405F;
                h = 405F;
            } else if (aspectRatio < 2) {
                h = (1 / aspectRatio) * 405F;
                w = 405F;
            } else {
                // Below 2.5 the width is 204 × ratio, so 2 gives 408 × 204; from 2.5 up the width
                // is capped at 510, giving 510 × 204.
                if (aspectRatio < 2.5) {
                    h = 204F / (1 / aspectRatio);
                }
                w = h;
                h = 204F;
            }
        }

        // Both sides are scaled by 1.2 and truncated, so 204 × 510 becomes 244 × 612 and 405 × 405
        // becomes 486 × 486.
        h = (float) (h * 1.2);
        w = (float) (w * 1.2);

        return new int[]{Math.max(1, (int) w), Math.max(1, (int) h)};
    }

    public void loadSizedImage(String fitUrl, int realWidth, int realHeight) {
        setRoundRadius(4);
        super.setBorder(Color.GRAY, 0.1f);

        // Unlike loadScaledImage, the caller's dimensions reach setImageSize unchanged.
        if (realWidth > 0 && realHeight > 0) {
            super.displayUrl(fitUrl, true);
            super.setImageSize(realWidth, realHeight, null, null);
        } else {
            super.loadWithAutoSize(fitUrl, SizeUtils.dp2px(160), null, null, SizeUtils.dp2px(200));
        }
    }

    public void loadDefault(String url) {
        super.loadUrl(url);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams.width != layoutParams.height) {
        }
    }

    public void loadWithBottomRadius(String url, float radius) {
        super.loadUrl(url);
        RoundingParams params = getHierarchy().getRoundingParams();
        if (params == null) {
            params = new RoundingParams();
        }
        // Corners go in the order top-left, top-right, bottom-right, bottom-left, so only the
        // bottom corners are rounded. Radius is in dp, and reusing the existing params keeps their
        // other settings.
        params.setCornersRadii(SizeUtils.dp2px(0f), SizeUtils.dp2px(0f), SizeUtils.dp2px(radius), SizeUtils.dp2px(radius));
        getHierarchy().setRoundingParams(params);
    }

    public void loadWithRadius(String url, float radius) {
        super.loadUrl(url);
        super.setRoundRadius(radius);
    }

    public void loadWithBorder(String url, int borderColor, float borderWidth) {
        super.loadUrl(url);
        super.prepareBorder();
        super.setBorder(borderColor, borderWidth);
    }

    public void loadFile(String url) {
        // The argument must be an absolute path with no scheme.
        this.setImageURI(Uri.parse("file://" + url));
    }
}
