/*
 * Reads only the top-level msgID of a JSON message from Unity and sends audio-action messages to
 * UnityAudioManager.
 */
package cn.dradaria.redmagickyi.unity;

import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;

public class UAMessagePreParser {
	
	private static void handleCommonMessage(int msgID, String rawMsg) throws IOException {
		if (msgID == UAMessageIDS.RECEIVED_AUDIO_ACTION) {
			UnityAudioManager.getInstance().handleAudioAction(rawMsg);
		}
	}
	
	/**
	 * The raw string is always returned unchanged. Missing msgID keeps 999 (ignored); malformed
	 * JSON or a handler error is caught and printed, so {"msgID":2009} dispatches only if the
	 * whole object parses.
	 */
	public static String parseMessageFromUnity(String rawMsg) {
		int msgID = UAMessageIDS.MESSAGE_DEFAULT;
		try {
			JsonReader reader = new JsonReader(new StringReader(rawMsg));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("msgID")) {
					msgID = reader.nextInt();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			handleCommonMessage(msgID, rawMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rawMsg;
	}
}
