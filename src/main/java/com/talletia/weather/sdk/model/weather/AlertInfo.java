/*
 * Holds one weather alert as three strings: its text, kept in a field named Text, an id, and a
 * mobile link. All three have plain getters and setters that check nothing.
 */
package com.talletia.weather.sdk.model.weather;

/**
 * 气象预警信息
 */

public class AlertInfo {

    private String Text;
    private String alertid;
    private String mobileLink;

    public String getAlertid() {
        return alertid;
    }

    public String getMobileLink() {
        return mobileLink;
    }

    public String getText() {
        return Text;
    }

    public void setAlertid(String alertid) {
        this.alertid = alertid;
    }

    public void setMobileLink(String mobileLink) {
        this.mobileLink = mobileLink;
    }

    public void setText(String text) {
        Text = text;
    }
}
