package cn.dradaria.redmagickyi.unity.messages;

import com.google.gson.Gson;

/**
 * Base of the messages sent to Unity. toJson writes every field of the concrete message under its
 * Java name, the message's own fields before msgID; null fields are left out.
 */
public class UAMessageBase {
    int msgID;

    public int getMsgID() {
        return msgID;
    }

    public void setMsgID(int msgID) {
        this.msgID = msgID;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
