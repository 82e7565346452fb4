package cn.dradaria.upgrade.util.interceptor.signer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import cn.dradaria.upgrade.util.interceptor.InterceptorClientException;

/**
 * Request signature: "timestamp" (ms) is added, then "sign" = hex HMAC-SHA256, keyed with the
 * secret key, of the parameters sorted by name and joined as k1=v1&k2=v2 (values as sent).
 * Replies are plain JSON, handed back without the line breaks the reader appends.
 */
public class DefaultRequestSigner implements RequestSigner {

    @Override
    public void sign(Map<String, Object> params, String key, String id) throws InterceptorClientException {
        if (params == null || key == null) {
            throw new InterceptorClientException("nothing to sign", null);
        }
        params.remove("sign");
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            params.put("sign", hex.toString());
        } catch (GeneralSecurityException e) {
            throw new InterceptorClientException("sign failed", e);
        }
    }

    @Override
    public String sign(String responseBody, String key, String id) throws InterceptorClientException {
        if (responseBody == null) {
            throw new InterceptorClientException("empty reply", null);
        }
        return responseBody.trim();
    }
}
