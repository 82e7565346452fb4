/*
 * Parses a reply the same way as JsonObjectResponse but keeps the response field as text;
 * ApiClient.fetchDetail delivers this type.
 */
package cn.dradaria.sdk.net.response;

import android.text.TextUtils;

import cn.dradaria.sdk.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class StringResponse extends BaseResponse {
    private String response;

    public StringResponse(int code) {
        super(code);
    }

    public StringResponse(int code, String message) {
        super(code, message);
    }

    private StringResponse(JSONObject json) {
        // As with the JSON variant, a wrong-typed field ends parsing, leaving later fields at
        // their defaults.
        try {
            if (json.has("code")) {
                setCode(json.getInt("code"));
            }
            if (json.has("message")) {
                setMessage(json.getString("message"));
            }
            if (json.has("response")) {
                response = json.getString("response");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty or null text gives code -1, unparsable text gives code -2, and JSON without a code key
     * returns null.
     */
    public static StringResponse parseStringResponse(String result) {
        if (DebugLog.enabled) {
            DebugLog.debug("http[json]:" + result);
        }
        StringResponse response = null;
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("code")) {
                    response = new StringResponse(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                response = new StringResponse(-2);
            }
        } else {
            response = new StringResponse(-1);
        }
        return response;
    }

    /**
     * Null when the reply had no response field or when the response came from a failure
     * constructor.
     */
    public String getResponse() {
        return response;
    }
}
