package com.talletia.mifavor.weather.sdk.api.common;

/**
 * Common base of the weather server's reply beans.
 */
public class BaseResponse {
}
