/*
 * Builds a GET URL from the configured API host, the subclass's path and its query parameters,
 * sends it on the shared OkHttp client, and unwraps the {"ok", "data", "msg"} envelope into the
 * response type. Subclasses fix the path and type in their constructor and add parameters with
 * param(). Callers may set a tag and a cache mode before enqueue. Every outcome, success or
 * failure, is posted to the main looper, so the callback never runs on OkHttp's thread.
 */
package com.nortanex.httpclient.model.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.cache.CacheMode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tunnel.net.AppApiConfig;
import tunnel.net.AppHttpHolder;
import tunnel.net.AppletEnterCallback;

/**
 * A GET of a path under the API base over the app's HTTP client. The server answers
 * {"ok": true, "data": {...}} or {"ok": false, "msg": "..."}; data is read into the response class
 * and the callback runs on the main thread.
 */
public abstract class BaseReq<T> {

    /**
     * All requests share one Gson and one main-thread Handler, and every callback is posted
     * through that handler.
     */
    private static final Gson gson = new Gson();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String path;
    private final Class<T> responseType;
    /**
     * LinkedHashMap keeps query parameters in the order param() added them; a repeated name
     * replaces its earlier value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private Object tag;
    private CacheMode cacheMode;

    protected BaseReq(String path, Class<T> responseType) {
        this.path = path;
        this.responseType = responseType;
    }

    protected void param(String name, String value) {
        params.put(name, value);
    }

    /**
     * Marks the call with its owner, for cancelling by tag.
     */
    public BaseReq<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public void enqueue(AppletEnterCallback<T> callback) {
        // parse returns null when host plus path is not an absolute http(s) URL, and that is
        // reported as "no API host" instead of throwing.
        HttpUrl url = HttpUrl.parse(AppApiConfig.getApiHost() + path);
        if (url == null) {
            deliverFailure(callback, "no API host");
            return;
        }
        HttpUrl.Builder builder = url.newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        Request.Builder request = new Request.Builder().url(builder.build()).tag(tag).get();
        // Only NO_CACHE changes the request, by forcing the network; any other mode, or none,
        // keeps OkHttp's default cache handling.
        if (cacheMode == CacheMode.NO_CACHE) {
            request.cacheControl(CacheControl.FORCE_NETWORK);
        }
        AppHttpHolder.getInstance().getHttpClient().getOkHttpClient().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, early returns included, and
                // skips the close when the body is null.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        deliverFailure(callback, "HTTP " + response.code());
                        return;
                    }
                    // A body that is not a JSON object throws here and becomes a failure carrying
                    // the exception's message.
                    JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
                    JsonElement ok = json.get("ok");
                    // A missing or false "ok" is a refusal, and "msg" becomes the failure text, ""
                    // when absent or JSON null; a non-boolean "ok" throws and is caught below.
                    if (ok == null || !ok.getAsBoolean()) {
                        JsonElement msg = json.get("msg");
                        deliverFailure(callback, msg == null || msg.isJsonNull() ? "" : msg.getAsString());
                        return;
                    }
                    // A missing "data" gives a null element, which Gson turns into null, so
                    // onSuccess can receive null.
                    T data = gson.fromJson(json.get("data"), responseType);
                    mainHandler.post(() -> callback.onSuccess(data));
                } catch (Exception e) {
                    deliverFailure(callback, e.getMessage());
                }
            }
        });
    }

    private static void deliverFailure(AppletEnterCallback<?> callback, String msg) {
        // TextUtils.isEmpty maps null to "", so onFailure always gets a non-null string; an
        // IOException without a message arrives as "".
        mainHandler.post(() -> callback.onFailure(TextUtils.isEmpty(msg) ? "" : msg));
    }
}
