/*
 * Sends form-encoded POST requests through one shared OkHttp client and turns each JSON reply into
 * an object of the requested class with Gson. getInstance lazily builds the single instance.
 * postByQueue queues the call on OkHttp's own threads, and both outcomes are posted through a
 * main-looper Handler, so the callback methods run on the UI thread. A request error, an
 * unreadable body or a body Gson cannot parse all end in fail(), and a parsed object goes to
 * getText.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 表单 POST 请求，返回的 JSON 转成 bean，回调在主线程
 */
public class MyOkHttpUtils {
    private static MyOkHttpUtils instance;
    private OkHttpClient client = new OkHttpClient();
    private Gson gson = new Gson();
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * synchronized stops two threads that call at the same moment from each creating an instance.
     */
    public static synchronized MyOkHttpUtils getInstance() {
        if (instance == null) {
            instance = new MyOkHttpUtils();
        }
        return instance;
    }

    public <T> void postByQueue(Context context, String url, HashMap<String, String> params, final Class<T> clazz, final GetTextCallback<T> callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.fail();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // result stays null when reading or parsing throws. Gson also returns null for an
                // empty body, and in either case the callback gets fail().
                T result = null;
                try {
                    result = gson.fromJson(response.body().string(), clazz);
                } catch (Exception e) {
                    // 读取失败或不是 JSON，按网络错误处理
                }
                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final variables.
                final T bean = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bean == null) {
                            callback.fail();
                        } else {
                            callback.getText(bean);
                        }
                    }
                });
            }
        });
    }

    public interface GetTextCallback<T> {
        void getText(T result);

        void fail();
    }
}
