/*
 * Carries three wind values as plain strings, each with a getter and setter, with no parsing,
 * units or checks.
 */
package com.talletia.weather.sdk.model.weather;

/**
 * Wind: power, direction and direction in degrees, as the server sends them.
 */
public class WindInfo {
    /**
     * The capitalised field names differ from the lower-case setter parameters, which is why the
     * setters can assign without this.
     */
    private String Windpower;
    private String Windir;
    private String WindDirectionDegree;

    public String getWindpower() {
        return Windpower;
    }

    public void setWindpower(String windpower) {
        Windpower = windpower;
    }

    public String getWindir() {
        return Windir;
    }

    public void setWindir(String windir) {
        Windir = windir;
    }

    public String getWindDirectionDegree() {
        return WindDirectionDegree;
    }

    public void setWindDirectionDegree(String windDirectionDegree) {
        WindDirectionDegree = windDirectionDegree;
    }
}
