package tunnel.net;

import android.content.Context;

import com.qmuiteam.qmui.skin.QMUISkinManager;

/**
 * The look of the share sheet: QMUI's default skin.
 */
public final class ShareSheetStyle {

    private ShareSheetStyle() {
    }

    public static QMUISkinManager of(Context context) {
        return QMUISkinManager.defaultInstance(context);
    }
}
