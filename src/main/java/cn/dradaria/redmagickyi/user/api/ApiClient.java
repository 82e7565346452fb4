package cn.dradaria.redmagickyi.user.api;

import e.a.a.h;
import e.s;

import java.util.concurrent.TimeUnit;

import okhttp3.z;

public class ApiClient {
    private static ApiClient instance;

    private s retrofit;

    private ApiClient() {
        initRetrofit();
    }

    /**
     * The base URL is read once, when the instance is created, so changing
     * ApiEnvironment.environment afterwards does not affect it.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private void initRetrofit() {
        z.a_2 builder = new z.a_2();
        builder.a(30, TimeUnit.SECONDS).b(30, TimeUnit.SECONDS).c(30, TimeUnit.SECONDS).E();

        retrofit = new s.a_2()
                .a(ApiEnvironment.getBaseUrl())
                .a(e.b.b.c_2.a())
                .a(e.b.a.a_2.a())
                .a(h.a())
                .a(builder.E())
                .a();
    }

    public LoginApi getLoginApi() {
        return retrofit.a(LoginApi.class);
    }
}
