/*
 * Retrofit interface for the code-login endpoint: a POST carrying time, code and sign as query
 * parameters, answered with an ApiResponse holding AccountInfo and emitted as an Observable.
 */
package cn.dradaria.redmagickyi.user.api;

import io.reactivex.Observable;

import cn.dradaria.redmagickyi.user.account.AccountInfo;
import cn.dradaria.redmagickyi.user.model.ApiResponse;

import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LoginApi {

    @POST("/user/login_by_code")
    Observable<ApiResponse<AccountInfo>> loginByCode(
            @Query("time") String time,
            @Query("code") String code,
            @Query("sign") String sign
    );

}
