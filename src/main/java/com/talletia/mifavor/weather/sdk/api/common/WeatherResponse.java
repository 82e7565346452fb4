/*
 * Wraps the outcome of one API call as a parsed success body, a business error body read as JSON,
 * or the exception that stopped the call, together with the HTTP status. The ApiResult constructor
 * picks the branch from result.exception. toString then reports the exception message first, and
 * otherwise the status followed by the success or error payload.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import android.text.TextUtils;

import com.talletia.mifavor.weather.sdk.api.ApiResult;
import com.talletia.mifavor.weather.sdk.logger.LibLogger;

import java.io.IOException;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherResponse<RESP> {
    private static final String TAG = WeatherResponse.class.getSimpleName();

    // API call success payload
    public RESP successPayload = null;

    // API call system exception
    public Throwable systemException = null;

    // API call business error
    private JSONObject errorPayload = null;

    // http code
    private int httpStatus = 0;

    public WeatherResponse() {
        successPayload = null;
        errorPayload = null;
        systemException = null;
    }

    /**
     * When result carries an exception, result.response is never read and the status stays 0.
     * Otherwise the status, body and error body all come from result.response, which must then be
     * non-null.
     */
    public WeatherResponse(ApiResult<RESP> result) {
        successPayload = null;
        errorPayload = null;
        systemException = null;
        if (result.exception != null) {
            this.httpStatus = 0;
            this.successPayload = null;
            this.errorPayload = null;
        } else {
            this.httpStatus = result.response.code();
            this.successPayload = result.response.body();
            // The ResponseBody overload of toJSon is chosen here. It reads the error body to a
            // string, so this call consumes that body.
            this.errorPayload = toJSon(result.response.errorBody());
        }
        this.systemException = result.exception;
    }

    /**
     * convert string to json object.
     *
     * @param str string payload.
     * @return JSONObject json object.
     */
    private JSONObject toJSon(String str) {
        if (str == null) {
            return null;
        }
        try {
            return new JSONObject(str);
        } catch (Exception e) {
            LibLogger.e("", "WeatherResponse<RESP>", e);
            return null;
        }
    }

    /**
     * Returns null for a null body, an empty string, unreadable content or invalid JSON, and logs
     * each failure instead of throwing.
     */
    private JSONObject toJSon(ResponseBody payload) {
        JSONObject jsonObject = null;
        if (payload != null) {
            try {
                String strRawResp = payload.string();
                if (TextUtils.isEmpty(strRawResp)) {
                    LibLogger.e("ApiResponse<RESP>", "can't parse empty JSON payload!");
                } else {
                    try {
                        jsonObject = new JSONObject(strRawResp);
                    } catch (JSONException e) {
                        LibLogger.e("ApiResponse<RESP>", "fail to parse JSON payload:\n" + strRawResp, e);
                    }
                }
            } catch (IOException e) {
                LibLogger.e("ApiResponse<RESP>", "can't parse JSON payload!");
            }
        }
        return jsonObject;
    }

    public int getHttpStatus() {
        return this.httpStatus;
    }

    /**
     * Example: status 400 with no success body and error JSON {"code":1} gives "400 {"code":1}";
     * status 204 with neither body gives "204 " with a trailing space.
     */
    @Override
    public String toString() {
        if (this.systemException != null) {
            return this.systemException.getMessage();
        }
        return String.format(
                Locale.getDefault(),
                "%d %s",
                this.httpStatus,
                this.successPayload == null ?
                        (this.errorPayload == null ? "" : this.errorPayload.toString())
                        : this.successPayload.toString());
    }
}
