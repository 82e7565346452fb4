package cn.dradaria.redmagickyi.network.okhttp;

import okhttp3.ad;
import okhttp3.ae;

public class HttpResponse {
    private ad response;
    private String body;
    private Integer code;
    private Long serverTimeAtMillis;

    public HttpResponse(ad response) {
        this.response = response;
    }

    /**
     * A missing response counts as not successful.
     */
    public boolean isSuccessful() {
        if (response != null) {
            return this.response.a();
        }
        return false;
    }

    /**
     * The text is read at most once and kept in the field. Later calls return the cached value
     * without reading the response again.
     */
    public String getBody() {
        if (response != null && body == null) {
            ae body = this.response.k();
            if (body != null) {
                this.body = body.g();
            }
            body.close();
        }
        return this.body;
    }

    public int getCode() {
        if (code == null) {
            code = response.h();
        }
        return code;
    }

    // Server time taken from the response's "date" header
    public long getServerTimeAtMillis() {
        // The value is computed on the first call and cached, so later calls return that same
        // value.
        if (response != null && serverTimeAtMillis == null) {
            serverTimeAtMillis = response.j().b("date").getTime();
        }
        return serverTimeAtMillis;
    }

}
