/*
 * Builds one Retrofit instance against the base URL that ApiEnvironment resolves, with 30-second
 * connect, read and write timeouts, and hands out LoginApi proxies from it.
 */
package cn.dradaria.redmagickyi.user.api;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ApiClient {
    private static ApiClient instance;

    private Retrofit retrofit;

    private ApiClient() {
        initRetrofit();
    }

    /**
     * Creates the client on first call and returns the same one afterwards, so changes to the
     * environment after that first call do not reach this client.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private void initRetrofit() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();

        // Converters are tried in the order added, so String bodies go to the scalars converter
        // and other types to Gson; the RxJava2 adapter lets interface methods return Observable.
        retrofit = new Retrofit.Builder()
                .baseUrl(ApiEnvironment.getBaseUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(builder.build())
                .build();
    }

    public LoginApi getLoginApi() {
        return retrofit.create(LoginApi.class);
    }
}
