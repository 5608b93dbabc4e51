/*
 * Describes a game-center request to the BaseRequest framework. It resolves the server address
 * from cloud configuration with a built-in fallback, and it writes a UTF-8 JSON body made from
 * freshly built CommonParams with the caller's string map merged on top.
 */
package com.jalnenor.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalnenor.MachbirdCloud;

import okhttp3.MediaType;
import okhttp3.internal.Util;

import okio.BufferedSink;

import java.io.IOException;
import java.util.Map;

import ms.config.CloudConfigReader;
import ms.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonRequest extends BaseRequest {
    private static final String TAG = "GameCenterNetManager";
    private Context mContext;
    private Map<String, String> mParams;
    private String mUri;

    /**
     * params may be null or empty, in which case the body holds only the common parameters.
     */
    public CommonRequest(Context context, String uri, Map<String, String> params) {
        this.mContext = context;
        this.mUri = uri;
        this.mParams = params;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/json");
    }

    @Override
    public String getModuleName() {
        return "gamecenter";
    }

    /**
     * The configured value is used when it is non-empty, otherwise the built-in base is used. mUri
     * is appended in both cases, for example base + "/v1/comFooBar/invite/get".
     */
    @Override
    public String getServerUrl() {
        String baseUrl = "https://game-center.provider.example";
        String serverUrl = CloudConfigReader.getValue(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_REPORT, baseUrl);
        if (!TextUtils.isEmpty(serverUrl)) {
            Log.d(TAG, "获取云控地址为:" + serverUrl);
            return serverUrl + this.mUri;
        }
        Log.d(TAG, "获取云控地址为空");
        return baseUrl + this.mUri;
    }

    @Override
    public void writeTo(BufferedSink bufferSink) throws IOException {
        // Common device/app parameters merged with the request-specific ones
        JSONObject commonParams = new CommonParams(this.mContext).toJson();
        // Caller entries are put after the common keys, so a key named "device", "location" or
        // "appInfo" would replace that nested object.
        if (!(this.mParams == null || this.mParams.isEmpty())) {
            for (Map.Entry<String, String> entry : this.mParams.entrySet()) {
                try {
                    commonParams.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // CommonParams is rebuilt on every write, so localTime reflects the moment the body is
        // written, not when the request was created.
        bufferSink.writeString(commonParams.toString(), Util.UTF_8);
    }
}
