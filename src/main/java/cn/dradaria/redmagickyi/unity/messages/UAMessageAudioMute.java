/*
 * Message carrying a single audio mute flag, set through setMute.
 */
package cn.dradaria.redmagickyi.unity.messages;

public class UAMessageAudioMute extends UAMessageBase {

    boolean isMute;

    public void setMute(boolean isMute){
        this.isMute = isMute;
    }

}
