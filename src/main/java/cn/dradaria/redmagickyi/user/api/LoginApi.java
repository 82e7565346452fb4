package cn.dradaria.redmagickyi.user.api;

import b.a.e_2;

import cn.dradaria.redmagickyi.user.account.AccountInfo;
import cn.dradaria.redmagickyi.user.model.ApiResponse;

import e.c.o;
import e.c.t;

/**
 * The time, code and sign values must be the same ones signed in LoginPresenter.loginByUniqueCode.
 */
public interface LoginApi {

    @o(a = "/user/login_by_code")
    e_2<ApiResponse<AccountInfo>> loginByCode(
            @t(a = "time") String time,
            @t(a = "code") String code,
            @t(a = "sign") String sign
    );

}
