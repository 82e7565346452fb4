/*
 * Mutable holder of one notification entry's icon, name and summary strings, its muted, sound,
 * pinned, lights and vibrate flags, and ringtone, badge and channel strings; every member is a
 * plain getter or setter.
 */
package cn.dradaria.redmagickyi.model;

public class NotificationSettings {

    /**
     * The icon is kept as a String rather than as an image object.
     */
    private String icon;
    private String name;
    private String summary;
    /**
     * The flags are independent: setting muted does not change sound or vibrate, and all of them
     * start false.
     */
    private boolean muted;
    private boolean sound;
    private boolean pinned;
    private boolean lights;
    private boolean vibrate;
    /**
     * Ringtone, badge and channel are free strings with no validation and stay null until set.
     */
    private String ringtone;

    private String badge;

    private String channel;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLights(boolean lights) {
        this.lights = lights;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public String getIcon() {
        return icon;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isSound() {
        return sound;
    }

    public String getBadge() {
        return badge;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public boolean isLights() {
        return lights;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getChannel() {
        return channel;
    }
}
