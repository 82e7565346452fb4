/*
 * Message carrying a focus scale value, held as a string.
 */
package cn.dradaria.redmagickyi.unity.messages;

public class UAMessageChangeFocus extends UAMessageBase {
    String scaleValue;

    public void setScaleValue(String scaleValue) {
        this.scaleValue = scaleValue;
    }
}
