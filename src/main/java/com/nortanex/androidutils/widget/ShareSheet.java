/*
 * Shows a bottom grid sheet with three share targets and routes a tap to the matching
 * ShareListener method. The constructor configures a single builder, each call to show builds a
 * fresh sheet from it, and item taps go through dispatchItemClick.
 */
package com.nortanex.androidutils.widget;

import android.app.Activity;
import android.view.View;

import com.blankj.utilcode.util.SizeUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.nortanex.androidutils.R;

import tunnel.net.ShareSheetStyle;

public class ShareSheet {

    private final QMUIBottomSheet.BottomGridSheetBuilder sheetBuilder;

    public ShareSheet(Activity context, ShareListener listener) {
        // The third addItem argument is the tag that dispatchItemClick switches on: 0 for QQ, 1
        // for WeChat and 2 for Moments, so the two must change together.
        sheetBuilder = new QMUIBottomSheet.BottomGridSheetBuilder(context)
                .addItem(R.drawable.androidutils_ic_qq, "QQ", 0, 0)
                .addItem(R.drawable.androidutils_ic_weixin, "微信", 1, 0)
                .addItem(R.drawable.androidutils_ic_wechatmoments, "朋友圈", 2, 0)
                .setAddCancelBtn(true)
                .setRadius(SizeUtils.dp2px(19F))
                .setAllowDrag(true)
                .setTitle("选择要分享的平台")
                .setSkinManager(ShareSheetStyle.of(context))
                .setOnSheetItemClickListener((sheet, item) -> dispatchItemClick(listener, sheet, item));
    }

    private static void dispatchItemClick(ShareListener listener, QMUIBottomSheet sheet, View item) {
        // Dismissal happens before the listener runs, so tags other than 0 to 2 only close the
        // sheet.
        sheet.dismiss();
        int tag = (int) item.getTag();
        switch (tag) {
            case 0:
                listener.onQqClick(sheet, item);
                break;
            case 1:
                listener.onWeChatClick(sheet, item);
                break;
            case 2:
                listener.onMomentsClick(sheet, item);
                break;
            default:
                break;
        }
    }

    public void show() {
        sheetBuilder.build().show();
    }

    public interface ShareListener {
        void onQqClick(QMUIBottomSheet sheet, View item);

        void onWeChatClick(QMUIBottomSheet sheet, View item);

        void onMomentsClick(QMUIBottomSheet sheet, View item);
    }
}
