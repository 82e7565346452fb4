/*
 * Message carrying one flag telling whether idle playback is on.
 */
package cn.dradaria.redmagickyi.unity.messages;

public class UAMessageIdleState extends UAMessageBase  {
    boolean isPlayIdle;

    public void setIdleState(boolean idle) {
        isPlayIdle = idle;
    }
}
