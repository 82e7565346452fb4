/*
 * Message carrying audio and background-music volume levels, each set through its own setter.
 */
package cn.dradaria.redmagickyi.unity.messages;

public class UAMessageAdjustVolume extends UAMessageBase  {
    int volAudio;
    int volBgm;

    public void setVolAudio(int volAudio) {
        this.volAudio = volAudio;
    }

    public void setVolBgm(int volBgm) {
        this.volBgm = volBgm;
    }
}
