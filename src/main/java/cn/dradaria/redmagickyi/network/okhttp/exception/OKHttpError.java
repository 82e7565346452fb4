package cn.dradaria.redmagickyi.network.okhttp.exception;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

/**
 * A failed request, by kind. Only {@link #CANCELLED} (6) is read by the callers; the other kinds
 * tell the logs why a request failed.
 */
public class OKHttpError {
    public static final int UNKNOWN = 0;
    /** No network, or the host cannot be resolved. */
    public static final int NO_NETWORK = 1;
    /** Bad URL, or the server answered 404. */
    public static final int BAD_URL = 2;
    /** Timed out, or the server answered with another unsuccessful code. */
    public static final int TIMEOUT = 3;
    /** Any other I/O failure. */
    public static final int IO = 4;
    /** The reply could not be parsed. */
    public static final int PARSE = 5;
    /** The request was cancelled by the caller. */
    public static final int CANCELLED = 6;

    private final int type;
    private final Exception exception;

    public OKHttpError(int type) {
        this.type = type;
        this.exception = null;
    }

    public OKHttpError(Exception exception) {
        this.exception = exception;
        if (exception instanceof UnknownHostException) {
            type = NO_NETWORK;
        } else if (exception instanceof MalformedURLException) {
            type = BAD_URL;
        } else if (exception instanceof TimeoutException || exception instanceof java.net.SocketTimeoutException) {
            type = TIMEOUT;
        } else if (exception instanceof IOException) {
            type = IO;
        } else if (exception instanceof JsonParseException) {
            type = PARSE;
        } else {
            type = UNKNOWN;
        }
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "OKHttpError{type=" + type + (exception == null ? "" : ", " + exception) + "}";
    }
}
