/*
 * Wraps an OkHttp Response and lazily reads and caches its body text, status code and server time,
 * so each is taken from the response only once.
 */
package cn.dradaria.redmagickyi.network.okhttp;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpResponse {
    private Response response;
    private String body;
    private Integer code;
    private Long serverTimeAtMillis;

    public HttpResponse(Response response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        if (response != null) {
            return this.response.isSuccessful();
        }
        return false;
    }

    public String getBody() throws IOException {
        // A response body stream can be read only once, so the string is cached and the body
        // closed. Later calls return the cached text, and a null response or body gives null.
        if (response != null && body == null) {
            ResponseBody body = this.response.body();
            if (body != null) {
                this.body = body.string();
                body.close();
            }
        }
        return this.body;
    }

    public int getCode() {
        if (code == null) {
            code = response.code();
        }
        return code;
    }

    // Server time taken from the response's "date" header
    public long getServerTimeAtMillis() {
        if (response != null && serverTimeAtMillis == null) {
            serverTimeAtMillis = response.headers().getDate("date").getTime();
        }
        return serverTimeAtMillis;
    }

}
