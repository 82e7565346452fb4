package cn.dradaria.sdk.net.http;

/**
 * Account server the SDK talks to. Callers may pass null, which means RELEASE.
 */
public enum Environment {
    RELEASE, TEST, DEV
}
