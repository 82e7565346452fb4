package com.talletia.mifavor.weather.sdk.api;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Outcome of one executed Retrofit call: the response for any HTTP status, or the IOException that
 * kept it from arriving. Exactly one of the two is set.
 */
public class ApiResult<T> {

    public final Call<T> call;
    public final Response<T> response;
    public final IOException exception;

    public ApiResult(Call<T> call, Response<T> response) {
        this.call = call;
        this.response = response;
        this.exception = null;
    }

    public ApiResult(Call<T> call, IOException exception) {
        this.call = call;
        this.response = null;
        this.exception = exception;
    }
}
