package com.nortanex.httpclient.model.response;

import android.text.TextUtils;

/**
 * The applet entry: the code it was entered with and its home page.
 */
public class AppletEnterResp {
    public String code;
    public String homeUrl;
    public String homeIcon;
    public String icon;
    public String homeName;
    public String name;

    /**
     * An entry is usable when it names a home page.
     */
    public boolean isUsable() {
        return !TextUtils.isEmpty(homeUrl);
    }
}
