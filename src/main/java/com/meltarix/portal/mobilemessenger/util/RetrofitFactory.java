package com.meltarix.portal.mobilemessenger.util;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients of the REST APIs: Gson bodies, RxJava 1 observables.
 */
public final class RetrofitFactory {
    private RetrofitFactory() {
    }

    /**
     * @param client the header interceptor, or null for none
     * @param logging whether request and response bodies are logged
     */
    public static Retrofit create(String baseUrl, boolean logging, ServiceClient client) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        if (client != null) {
            httpClient.addInterceptor(client);
        }
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(logging ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        httpClient.addInterceptor(loggingInterceptor);
        return new Retrofit.Builder()
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(baseUrl)
                .build();
    }
}
