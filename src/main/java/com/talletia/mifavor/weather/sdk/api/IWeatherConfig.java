package com.talletia.mifavor.weather.sdk.api;

/**
 * Where the weather REST server is.
 */
public interface IWeatherConfig {

    /**
     * Base URL of the weather REST API; ends with "/".
     */
    String getAccuEndpoint();
}
