/*
 * Turns a request parameter value into a string, with null giving an empty string.
 */
package cn.dradaria.redmagickyi.network.okhttp.utils;

import java.util.List;

public class OkStringUtils {

	// List 以逗号拼接非空元素，其他对象取 toString()
	public static String getRequestParamValue(Object obj, String key) {
		if (obj == null)
			return "";
		String value = "";
		if (obj instanceof List) {
			StringBuilder builder = new StringBuilder();
			List value2 = (List) obj;
			// Null elements are skipped: [a, null, b] gives "a,b", and an empty list gives "".
			for (Object object : value2) {
				if (object != null) {
					builder.append(object.toString());
					builder.append(',');
				}
			}
			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}
			value = builder.toString();

		} else
			value = obj.toString();
		return value;
	}
}
