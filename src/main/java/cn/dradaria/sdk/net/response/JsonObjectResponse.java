/*
 * Turns an HTTP reply body into a code, a message and an optional nested JSON object, and lets
 * callers read single fields from it. parseJsonResponse gives code -1 for empty text and -2 for
 * malformed JSON. Otherwise it copies the code, message and response fields.
 */
package cn.dradaria.sdk.net.response;

import android.text.TextUtils;

import cn.dradaria.sdk.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectResponse extends BaseResponse {
    private JSONObject response;

    public JsonObjectResponse(int code) {
        super(code);
    }

    public JsonObjectResponse(int code, String message) {
        super(code, message);
    }

    private JsonObjectResponse(JSONObject json) {
        // A field of the wrong type stops parsing there: fields read before it keep their values
        // and later ones stay unset.
        try {
            if (json.has("code")) {
                setCode(json.getInt("code"));
            }
            if (json.has("message")) {
                setMessage(json.getString("message"));
            }
            if (json.has("response")) {
                response = json.getJSONObject("response");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JsonObjectResponse parseJsonResponse(String result) {
        if (DebugLog.enabled) {
            DebugLog.debug("http[json]:" + result);
        }
        JsonObjectResponse response = null;
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                // A valid JSON body without a code key leaves the result null, so callers receive
                // null rather than a response.
                if (json.has("code")) {
                    response = new JsonObjectResponse(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                response = new JsonObjectResponse(-2);
            }
        } else {
            response = new JsonObjectResponse(-1);
        }
        return response;
    }

    /**
     * Returns null when no response object was parsed, when the key is absent, or when reading the
     * key fails.
     */
    public Object getObject(String key){
        if(response == null){
            return null;
        }

        Object object = null;
        try {
            if(response.has(key)){
                object = response.get(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
