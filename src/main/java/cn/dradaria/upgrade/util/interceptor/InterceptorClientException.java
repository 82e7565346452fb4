package cn.dradaria.upgrade.util.interceptor;

/**
 * Signing a request or checking a reply failed.
 */
public class InterceptorClientException extends Exception {

    public InterceptorClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
