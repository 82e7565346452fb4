package cn.dradaria.redmagickyi.unity.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** The messages the app sends Unity, as the JSON Unity reads (keys are the field names). */
public class UnityMessagesTest {

    private static JsonObject json(UAMessageBase message) {
        return JsonParser.parseString(message.toJson()).getAsJsonObject();
    }

    @Test
    public void messagesCarryTheirIdAndFieldsUnderTheirNames() {
        UAMessageChangeScene scene = new UAMessageChangeScene();
        scene.setMsgID(1010);
        scene.setSceneName("wallpaper");
        scene.setConfig("{\"light\":1}");
        JsonObject s = json(scene);
        assertEquals(1010, s.get("msgID").getAsInt());
        assertEquals("wallpaper", s.get("sceneName").getAsString());
        // The config stays a string inside the message, not a nested object.
        assertEquals("{\"light\":1}", s.get("config").getAsString());

        UAMessagePlay play = new UAMessagePlay();
        play.setMsgID(1000);
        play.setType(0);
        play.setMotionId(-1);
        assertEquals("{\"type\":0,\"motionId\":-1,\"msgID\":1000}", play.toJson());

        UAMessageIsPreviewMessage preview = new UAMessageIsPreviewMessage();
        preview.setMsgID(1017);
        preview.setPreview(true);
        JsonObject p = json(preview);
        assertEquals(1017, p.get("msgID").getAsInt());
        assertEquals(true, p.get("isPreview").getAsBoolean());

        UAMessageChargeType charge = new UAMessageChargeType();
        charge.setMsgID(1005);
        charge.setType(2);
        assertEquals(2, json(charge).get("chargeType").getAsInt());
    }

    @Test
    public void unsetTextFieldsAreLeftOutAndNumbersDefaultToZero() {
        // 1019 carries only the config; a scene name that was never set must not reach Unity as null.
        UAMessageChangeScene config = new UAMessageChangeScene();
        config.setMsgID(1019);
        JsonObject c = json(config);
        assertFalse(c.has("sceneName"));
        assertFalse(c.has("config"));
        assertEquals(1019, c.get("msgID").getAsInt());

        UAMessageChangeBg bg = new UAMessageChangeBg();
        JsonObject b = json(bg);
        assertEquals(0, b.get("bgId").getAsInt());
        assertEquals(0, b.get("msgID").getAsInt());
        assertFalse(b.has("sceneName"));
    }
}
