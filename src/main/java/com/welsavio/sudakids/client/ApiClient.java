package com.welsavio.sudakids.client;

import android.os.Handler;
import android.os.Looper;

import com.welsavio.sudakids.activity.BaseActivity;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static Retrofit retrofit = null;

    /**
     * One Retrofit for the whole app, on the server of the setting. Answers are handed to the
     * main thread, since the screens touch their views in them.
     */
    public static Retrofit getClient() {
        if (retrofit == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(BaseActivity.serverUrl + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
