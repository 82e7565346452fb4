/*
 * Message carrying one flag that turns the blur effect on or off.
 */
package cn.dradaria.redmagickyi.unity.messages;

public class UAMessageBlur extends UAMessageBase {
    boolean isOpen; //是否打开模糊效果, 传false为关闭

    public void setOpen(boolean open) {
        isOpen = open;
    }
}
