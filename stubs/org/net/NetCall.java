// Stand-in for the maker's net layer on okhttp: POSTs the request's body to its server URL,
// parses the answer with the response's parser and tells the callback on the main thread.
package org.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import ms.request.BaseRequest;
import ms.response.BaseResponse;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetCall<T> {
    private static final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler;
    private final BaseRequest request;
    private final BaseResponse<T> response;

    public NetCall(Context context, BaseRequest request, BaseResponse<T> response) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.request = request;
        this.response = response;
    }

    public void enqueue(final Callback<T> callback) {
        Request httpRequest = new Request.Builder().url(request.getServerUrl()).post(request).build();
        client.newCall(httpRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) {
                final Result<T> result;
                try {
                    result = response.parser(httpResponse);
                } finally {
                    httpResponse.close();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(result);
                    }
                });
            }
        });
    }
}
