/*
 * Decides whether a JSON server reply to a report post counts as accepted.
 */
package cn.dradaria.upgrade.model;

import android.text.TextUtils;

import cn.dradaria.upgrade.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportResponse {
	
	/**
	 * True only for parseable JSON with an int "code" of 0 and a "message" string. A missing field
	 * throws JSONException and yields false, as do null and empty input.
	 */
	public static boolean isSuccess(String responseMsg) {
		if (responseMsg == null || TextUtils.isEmpty(responseMsg)) {
			Logger.warn("ReportResponse", "Json Null or Empty!!!");
			return false;
		}

		try {
			JSONObject jsonObject = new JSONObject(responseMsg);
			int code = jsonObject.getInt("code");
			String message = jsonObject.getString("message");
			Logger.error("ReportResponse", "response message:" + message);
			
			return code == 0;
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.warn("ReportResponse", "ParseJson Error!!!");
		}
		return false;
	}

}
