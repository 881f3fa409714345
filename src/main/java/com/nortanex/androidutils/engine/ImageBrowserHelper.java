/*
 * Opens a full-screen image viewer for one or more URLs. When the viewer reports an action on a
 * page, it opens a bottom sheet to save, forward or QR-scan that image. Each show method runs the
 * URLs through the subclass's resolveUrl, fixes the start position and gives the viewer an
 * ImageBrowserLoader and an action listener. That listener chooses the bitmap sheet or the GIF
 * sheet from the drawable in the page's ImageView. Only showImagesWithForward stores
 * forwardModels, which the forward sheets read by page position. Saves end in a toast, and forward
 * and QR requests are posted on the ImClient event bus.
 */
package com.nortanex.androidutils.engine;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.maning.imagebrowserlibrary.model.ImageBrowserConfig;
import com.nortanex.androidutils.R;
import com.nortanex.imclient.ImClient;
import com.nortanex.imclient.event.ForwardImageEvent;
import com.nortanex.imclient.event.QrCodeEvent;

import java.util.ArrayList;

import tunnel.net.ActionRunner;
import tunnel.net.GallerySaver;
import tunnel.net.ImageActionListener;

public abstract class ImageBrowserHelper {

    /**
     * Written by showImagesWithForward and read by index when a forward button is tapped. A later
     * call on the same helper replaces the list, so a tap uses whichever list is current at that
     * moment.
     */
    private ArrayList<ImgForwardModel> forwardModels;

    /**
     * list must line up with urls, one entry per page. The forward button calls list.get with the
     * viewer's page index, so a shorter list throws there, not here.
     */
    public void showImagesWithForward(View view, int position, ArrayList<ImgForwardModel> list, String... urls) {
        if (urls.length == 0) {
            return;
        }
        //确定单张还是多张
        String singleUrl = null;
        ArrayList<String> urlList = null;
        // One URL is kept as a single string with the position forced to 0; two or more are
        // collected into a list.
        if (urls.length == 1) {
            singleUrl = resolveUrl(urls[0]);
            position = 0;
        } else {
            urlList = new ArrayList<>();
            for (String url : urls) {
                urlList.add(resolveUrl(url));
            }
            // An out-of-range start falls back to the first page. With three URLs, a position of 5
            // or -1 becomes 0, while 2 is kept.
            if (position < 0 || position > urlList.size() - 1) {
                position = 0;
            }
        }
        forwardModels = list;

        //开启浏览
        com.maning.imagebrowserlibrary.b builder = com.maning.imagebrowserlibrary.b.a(view.getContext())
                .a(new ImageBrowserLoader())
                .b(true)
                .b(R.layout.pic_viewer_progress)
                .a(new ImageActionListener() {
                    @Override
                    public void onImageAction(FragmentActivity activity, View view, int position, String url) {
                        // The cast expects the viewer to pass an ImageView. A drawable that is
                        // neither a BitmapDrawable nor a GifDrawable, such as null while the page
                        // loads, opens no sheet.
                        Drawable drawable = ((ImageView) view).getDrawable();
                        if (drawable instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            // The bitmap is taken from the drawable now, so save and QR scan act
                            // on what is on screen instead of reloading the URL.
                            ActionRunner.run(() -> saveBitmap(activity, bitmap, position));
                        } else if (drawable instanceof GifDrawable) {
                            // A GIF is saved from its URL rather than from a frame, which keeps
                            // the animation; the page position goes along so forward can find its
                            // list entry.
                            ActionRunner.run(() -> saveGif(activity, url, position));
                        }
                    }

                    private void saveBitmap(FragmentActivity context, Bitmap bitmap, int position) {
                        showSaveDialogWithForward(context, bitmap, position);
                    }

                    private void saveGif(FragmentActivity context, String url, int position) {
                        showGifSaveDialogWithForward(context, url, position);
                    }
                })
                .a(true)
                .a(ImageBrowserConfig.ScreenOrientationType.ScreenOrientation_Portrait)
                .a(position);

        if (singleUrl != null) {
            builder.a(resolveUrl(singleUrl));
        } else if (urlList != null) {
            builder.a(urlList);
        }
        builder.a(view);
    }

    /**
     * Follows the same steps as showImagesWithForward but leaves forwardModels alone, so its
     * sheets offer only save and close.
     */
    public void showImages(View view, int position, String... urls) {
        if (urls.length == 0) {
            return;
        }
        //确定单张还是多张
        String singleUrl = null;
        ArrayList<String> urlList = null;
        if (urls.length == 1) {
            singleUrl = resolveUrl(urls[0]);
            position = 0;
        } else {
            urlList = new ArrayList<>();
            for (String url : urls) {
                urlList.add(resolveUrl(url));
            }
            if (position < 0 || position > urlList.size() - 1) {
                position = 0;
            }
        }

        //开启浏览
        com.maning.imagebrowserlibrary.b builder = com.maning.imagebrowserlibrary.b.a(view.getContext())
                .a(new ImageBrowserLoader())
                .b(true)
                .b(R.layout.pic_viewer_progress)
                .a(new ImageActionListener() {
                    @Override
                    public void onImageAction(FragmentActivity activity, View view, int position, String url) {
                        Drawable drawable = ((ImageView) view).getDrawable();
                        if (drawable instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            ActionRunner.run(() -> saveBitmap(activity, bitmap));
                        } else if (drawable instanceof GifDrawable) {
                            ActionRunner.run(() -> saveGif(activity, url));
                        }
                    }

                    private void saveBitmap(FragmentActivity context, Bitmap bitmap) {
                        showSaveDialog(context, bitmap);
                    }

                    private void saveGif(FragmentActivity context, String url) {
                        showGifSaveDialog(context, url);
                    }
                })
                .a(true)
                .a(ImageBrowserConfig.ScreenOrientationType.ScreenOrientation_Portrait)
                .a(position);

        if (singleUrl != null) {
            builder.a(resolveUrl(singleUrl));
        } else if (urlList != null) {
            builder.a(urlList);
        }
        builder.a(view);
    }

    /**
     * 开始展示图片（单张或多张）
     *
     * @param view      点击的View，用于开始Activity动画
     * @param urls      一张或多张图片地址
     */
    public void showBitmapImages(View view, int position, String... urls) {
        if (urls.length == 0) {
            return;
        }
        //确定单张还是多张
        String singleUrl = null;
        ArrayList<String> urlList = null;
        if (urls.length == 1) {
            // Left unresolved here and resolved once when handed to the builder below, while list
            // entries are resolved in the loop.
            singleUrl = urls[0];
            position = 0;
        } else {
            urlList = new ArrayList<>();
            for (String url : urls) {
                urlList.add(resolveUrl(url));
            }
            if (position < 0 || position > urlList.size() - 1) {
                position = 0;
            }
        }


        //开启浏览
        com.maning.imagebrowserlibrary.b builder = com.maning.imagebrowserlibrary.b.a(view.getContext())
                .a(new ImageBrowserLoader())
                .b(true)
                .b(R.layout.pic_viewer_progress)
                .a(new ImageActionListener() {
                    @Override
                    public void onImageAction(FragmentActivity activity, View view, int position, String url) {
                        // Only a BitmapDrawable gets the save sheet; this viewer has no GIF branch,
                        // so a GIF or a page still loading gets nothing.
                        Drawable drawable = ((ImageView) view).getDrawable();
                        if (drawable instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            ActionRunner.run(() -> saveBitmap(activity, bitmap));
                        }
                    }

                    private void saveBitmap(FragmentActivity context, Bitmap bitmap) {
                        showSaveDialog(context, bitmap);
                    }
                })
                .a(position);

        if (singleUrl != null) {
            builder.a(resolveUrl(singleUrl));
        } else if (urlList != null) {
            builder.a(urlList);
        }
        builder.a(view);

    }


    /**
     * Bitmap sheet without forward or QR: both rows are hidden, leaving save and close.
     */
    public void showSaveDialog(Context context, Bitmap bitmap) {
        Dialog saveDialog = new Dialog(context, R.style.BottomDialog);
        View saveView = LayoutInflater.from(context).inflate(R.layout.save_pic_bottom_dialog, null);
        TextView tv_save = saveView.findViewById(R.id.tv_save);//保存图片
        TextView tv_send_friend = saveView.findViewById(R.id.tv_send_friend);//转发图片
        tv_send_friend.setVisibility(View.GONE);
        TextView tv_identify_qr_code = saveView.findViewById(R.id.tv_qr_code);//识别二维码
        tv_identify_qr_code.setVisibility(View.GONE);
        TextView tv_close = saveView.findViewById(R.id.tv_close);//关闭
        // Must come before getLayoutParams. The view was inflated with no parent and has no params
        // until the dialog's window adds it.
        saveDialog.setContentView(saveView);
        saveDialog.setCanceledOnTouchOutside(false);
        ViewGroup.LayoutParams layoutParams = saveView.getLayoutParams();
        // Stretches the sheet to the full screen width.
        layoutParams.width = ScreenUtils.getScreenWidth();
        saveView.setLayoutParams(layoutParams);
        saveDialog.getWindow().setGravity(Gravity.BOTTOM);
        saveDialog.getWindow().setWindowAnimations(R.style.tio_bottom_dialog_anim);
        // A dim amount of 0 leaves the viewer behind the sheet undimmed.
        saveDialog.getWindow().setDimAmount(0f);
        // This later call overrides the false set above, so a touch outside closes the sheet.
        saveDialog.setCanceledOnTouchOutside(true);
        saveDialog.show();
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                // The sheet is dismissed before saving starts; the callback's boolean picks the
                // saved or failed toast.
                GallerySaver.saveBitmap(context, bitmap, Bitmap.CompressFormat.JPEG, (flag) -> showSaveResult(flag));
            }

            private void showSaveResult(boolean flag) {
                ToastUtils.showShort(flag ? "已保存到相册" : "保存失败");
            }
        });
        tv_send_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        tv_identify_qr_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
            }
        });
    }


    /**
     * Full bitmap sheet with save, forward, QR scan of the same bitmap, and close. position must
     * index forwardModels, which only showImagesWithForward sets.
     */
    public void showSaveDialogWithForward(Context context, Bitmap bitmap, int position) {
        Dialog saveDialog = new Dialog(context, R.style.BottomDialog);
        View saveView = LayoutInflater.from(context).inflate(R.layout.save_pic_bottom_dialog, null);
        TextView tv_save = saveView.findViewById(R.id.tv_save);//保存图片
        TextView tv_send_friend = saveView.findViewById(R.id.tv_send_friend);//转发图片
        TextView tv_identify_qr_code = saveView.findViewById(R.id.tv_qr_code);//识别二维码
        TextView tv_close = saveView.findViewById(R.id.tv_close);//关闭
        saveDialog.setContentView(saveView);
        saveDialog.setCanceledOnTouchOutside(false);
        ViewGroup.LayoutParams layoutParams = saveView.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth();
        saveView.setLayoutParams(layoutParams);
        saveDialog.getWindow().setGravity(Gravity.BOTTOM);
        saveDialog.getWindow().setWindowAnimations(R.style.tio_bottom_dialog_anim);
        saveDialog.getWindow().setDimAmount(0f);
        saveDialog.setCanceledOnTouchOutside(true);
        saveDialog.show();
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                GallerySaver.saveBitmap(context, bitmap, Bitmap.CompressFormat.JPEG, (flag) -> showSaveResult(flag));
            }

            private void showSaveResult(boolean flag) {
                ToastUtils.showShort(flag ? "已保存到相册" : "保存失败");
            }
        });
        tv_send_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at tap time, so it uses the list from the latest showImagesWithForward
                // call on this helper.
                String chatLinkId = forwardModels.get(position).getChatLinkId();
                String id = forwardModels.get(position).getId();
                Log.d("转发消息111：", "forward_chatlinkid:" + chatLinkId + "，forward_mids:" + id);
                // No event is posted unless both ids are present, and the sheet closes either way.
                if (chatLinkId != null && id != null) {
                    ImClient.getInstance().getEventBus().post(new ForwardImageEvent(chatLinkId, id));
                }
                saveDialog.dismiss();
            }
        });
        tv_identify_qr_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries the bitmap itself, so the receiver can scan it without loading
                // the image again.
                ImClient.getInstance().getEventBus().post(new QrCodeEvent(bitmap));
                saveDialog.dismiss();
            }
        });
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
            }
        });
    }


    /**
     * GIF sheet with forward. Save writes the file at gifUrl as image/gif, forward works as in the
     * bitmap sheet, and the QR row is hidden.
     */
    public void showGifSaveDialogWithForward(Context context, String gifUrl, int position) {
        Dialog saveDialog = new Dialog(context, R.style.BottomDialog);
        View saveView = LayoutInflater.from(context).inflate(R.layout.save_pic_bottom_dialog, null);
        TextView tv_save = saveView.findViewById(R.id.tv_save);//保存图片
        TextView tv_send_friend = saveView.findViewById(R.id.tv_send_friend);//转发图片
        TextView tv_identify_qr_code = saveView.findViewById(R.id.tv_qr_code);//识别二维码
        tv_identify_qr_code.setVisibility(View.GONE);
        TextView tv_close = saveView.findViewById(R.id.tv_close);//关闭
        saveDialog.setContentView(saveView);
        saveDialog.setCanceledOnTouchOutside(false);
        ViewGroup.LayoutParams layoutParams = saveView.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth();
        saveView.setLayoutParams(layoutParams);
        saveDialog.getWindow().setGravity(Gravity.BOTTOM);
        saveDialog.getWindow().setWindowAnimations(R.style.tio_bottom_dialog_anim);
        saveDialog.getWindow().setDimAmount(0f);
        // Unlike the bitmap sheets, canceled-on-touch-outside stays false here, so a touch outside
        // leaves the sheet open.
        saveDialog.show();
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                // The GIF is saved from its URL with the image/gif type, not re-encoded from a
                // frame.
                GallerySaver.saveFile(context, gifUrl, "image/gif", (flag) -> showSaveResult(flag));
            }

            private void showSaveResult(boolean flag) {
                ToastUtils.showShort(flag ? "已保存到相册" : "保存失败");
            }
        });
        tv_send_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String chatLinkId = forwardModels.get(position).getChatLinkId();
                String id = forwardModels.get(position).getId();

                if (chatLinkId != null && id != null) {
                    ImClient.getInstance().getEventBus().post(new ForwardImageEvent(chatLinkId, id));
                }
                saveDialog.dismiss();
            }
        });
        tv_identify_qr_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
            }
        });
    }

    /**
     * GIF sheet for showImages: only save and close get listeners, and the other rows keep
     * whatever visibility the layout gives them.
     */
    public void showGifSaveDialog(Context context, String gifUrl) {
        Dialog saveDialog = new Dialog(context, R.style.BottomDialog);
        View saveView = LayoutInflater.from(context).inflate(R.layout.save_pic_bottom_dialog, null);
        TextView tv_save = saveView.findViewById(R.id.tv_save);//保存图片
        TextView tv_close = saveView.findViewById(R.id.tv_close);//关闭
        saveDialog.setContentView(saveView);
        saveDialog.setCanceledOnTouchOutside(false);
        ViewGroup.LayoutParams layoutParams = saveView.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth();
        saveView.setLayoutParams(layoutParams);
        saveDialog.getWindow().setGravity(Gravity.BOTTOM);
        saveDialog.getWindow().setWindowAnimations(R.style.tio_bottom_dialog_anim);
        saveDialog.getWindow().setDimAmount(0f);
        saveDialog.show();
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                GallerySaver.saveFile(context, gifUrl, "image/gif", (flag) -> showSaveResult(flag));
            }

            private void showSaveResult(boolean flag) {
                ToastUtils.showShort(flag ? "已保存到相册" : "保存失败");
            }
        });
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
            }
        });
    }

    /**
     * 开始展示单张图片
     *
     * @param view 点击的View，用于开始Activity动画
     * @param url  图片的地址
     */
    public void showImage(View view, String url) {
        // With a single URL, showImages forces the position to 0 anyway.
        showImages(view, 0, url);
    }

    /**
     * Maps each incoming URL before it reaches the viewer; every show method passes each URL it
     * receives through here.
     */
    public abstract String resolveUrl(String url);

}
