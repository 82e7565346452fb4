/*
 * Message carrying one integer charge type, set through setType.
 */
package cn.dradaria.redmagickyi.unity.messages;

public class UAMessageChargeType extends UAMessageBase {

    int chargeType;

    public void setType(int type) {
        this.chargeType = type;
    }
}
