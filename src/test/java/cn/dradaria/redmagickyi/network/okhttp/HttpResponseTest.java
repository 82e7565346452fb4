/*
 * Checks that HttpResponse turns an OkHttp Response into a success flag, a status code, a body
 * string that can be fetched twice, and the server's Date header as epoch milliseconds. Responses
 * are built in memory, so no network is touched, and a missing body or a null response must give
 * false and null instead of throwing.
 */
package cn.dradaria.redmagickyi.network.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpResponseTest {

    /**
     * OkHttp's builder needs a request, protocol, code and message before build, so these are
     * always set; callers add headers or a body and then build.
     */
    private static Response.Builder reply(int code) {
        return new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1/system/get_time").build())
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message("m");
    }

    @Test
    public void readsCodeBodyOnceAndServerDate() throws Exception {
        HttpResponse response = new HttpResponse(reply(200)
                .header("Date", "Tue, 14 Nov 2023 22:13:20 GMT")
                .body(ResponseBody.create(MediaType.get("application/json"), "{\"code\":0}"))
                .build());
        assertTrue(response.isSuccessful());
        assertEquals(200, response.getCode());
        assertEquals("{\"code\":0}", response.getBody());
        // The body stream is spent: the second read comes from the cache.
        assertEquals("{\"code\":0}", response.getBody());
        // HTTP dates carry whole seconds, so the parsed value is always a multiple of 1000 ms.
        assertEquals(1700000000000L, response.getServerTimeAtMillis());
    }

    @Test
    public void missingBodyOrResponseIsNotAFault() throws Exception {
        HttpResponse noBody = new HttpResponse(reply(500).build());
        assertFalse(noBody.isSuccessful());
        assertNull(noBody.getBody());
        assertEquals(500, noBody.getCode());

        // Wrapping null must not throw: it reads as unsuccessful and has no body.
        HttpResponse none = new HttpResponse(null);
        assertFalse(none.isSuccessful());
        assertNull(none.getBody());
    }
}
