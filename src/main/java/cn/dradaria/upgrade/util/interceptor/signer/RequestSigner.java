package cn.dradaria.upgrade.util.interceptor.signer;

import java.util.Map;

import cn.dradaria.upgrade.util.interceptor.InterceptorClientException;

/**
 * Signs the upgrade server's requests and opens its replies. Arguments are (data, secret key, id).
 */
public interface RequestSigner {

    /** Adds the signature entries to the parameters in place. */
    void sign(Map<String, Object> params, String key, String id) throws InterceptorClientException;

    /** Returns the JSON text carried by a reply body. */
    String sign(String responseBody, String key, String id) throws InterceptorClientException;
}
