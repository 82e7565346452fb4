/*
 * Message pairing a motion id with an integer type for a play request.
 */
package cn.dradaria.redmagickyi.unity.messages;

public class UAMessagePlay extends UAMessageBase {
    int type;
    int motionId;

    public void setMotionId(int motionId) {
        this.motionId = motionId;
    }

    public void setType(int type) {
        this.type = type;
    }
}
