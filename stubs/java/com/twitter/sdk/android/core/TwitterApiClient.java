// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core), which no served package provides.
// Services are real Retrofit services with a Gson converter, but there is no Twitter API to reach:
// unless a test points the client at a local stand-in server with setBaseUrl, every call fails at
// once with a TwitterException (no request leaves the machine). Requests are not OAuth-signed.
package com.twitter.sdk.android.core;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.services.AccountService;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class TwitterApiClient {
    private static volatile String baseUrl;
    private final Retrofit retrofit;

    public TwitterApiClient(TwitterSession session) {
        final String url = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            if (url == null) {
                throw new IOException("Twitter API is not available (stand-in without a base URL)");
            }
            return chain.proceed(chain.request());
        }).build();
        retrofit = new Retrofit.Builder()
                .baseUrl(url != null ? url : "https://api.twitter.com/")
                .client(client)
                .addConverterFactory(new GsonConverterFactory())
                .build();
    }

    /** Stand-in only: the server that later clients talk to (null: none, calls fail). */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public AccountService getAccountService() {
        return getService(AccountService.class);
    }

    protected <T> T getService(Class<T> cls) {
        return retrofit.create(cls);
    }

    private static final class GsonConverterFactory extends Converter.Factory {
        private final Gson gson = new Gson();

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return body -> {
                try {
                    return gson.fromJson(body.charStream(), type);
                } finally {
                    body.close();
                }
            };
        }
    }
}
