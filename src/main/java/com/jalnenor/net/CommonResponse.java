/*
 * Turns an HTTP response into a Result that holds the parsed JSON only when its top-level
 * error_code is 0. Any other code, a missing field, an unreadable body or invalid JSON yields a
 * Result with null data.
 */
package com.jalnenor.net;

import okhttp3.Response;

import ms.response.BaseResponse;

import org.net.Result;
import org.json.JSONObject;

public class CommonResponse extends BaseResponse<JSONObject> {
    private static final String TAG = "zeus.CommonResponse";

    @Override
    public Result<JSONObject> parser(Response response) {
        try {
            JSONObject jsonObject = new JSONObject(response.body().string());
            if (jsonObject.getInt("error_code") == 0) {
                return new Result<>(jsonObject);
            }
        } catch (Exception e) {
        }
        return new Result<>(null);
    }
}
