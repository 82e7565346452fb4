/*
 * Holds the numeric result code and optional message shared by the JSON and string responses.
 * Parsers fill them through the package-private setters.
 */
package cn.dradaria.sdk.net.response;

import android.text.TextUtils;

import cn.dradaria.errors.ErrorMessages;

public class BaseResponse {

    private int code;
    private String message;

    BaseResponse() {
    }

    BaseResponse(int code) {
        this.code = code;
        this.message = "";
    }

    BaseResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    void setCode(int code) {
        this.code = code;
    }

    void setMessage(String message) {
        this.message = message;
    }


    public String getMessage() {
        // An empty or null message falls back to the text ErrorMessages maps for the code, so a
        // code-only response still reports readable text.
        if (TextUtils.isEmpty(message)) {
            return ErrorMessages.getMessage(code);
        } else {
            return message;
        }
    }

    @Override
    public String toString() {
        return "errorCode:" + code + (TextUtils.isEmpty(message) ? "" : " [" + message + "]");
    }
}
