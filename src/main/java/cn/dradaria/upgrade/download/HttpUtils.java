/*
 * Sends POST bodies to the upgrade server and turns the reply into a string for callers.
 * postRequest writes the body, reads the reply according to the status code, and hands any
 * non-empty body to CommonUtils2's signUrl with the token and id. postJson first builds signed
 * parameters from a map through CommonUtils2, then calls postRequest and judges the reply with
 * ReportResponse. The literal "server_busy" is passed back unchanged and acts as a marker that
 * callers compare against.
 */
package cn.dradaria.upgrade.download;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import cn.dradaria.upgrade.model.ReportResponse;
import cn.dradaria.upgrade.util.CommonUtils2;
import cn.dradaria.upgrade.util.Logger;

public class HttpUtils {

    /**
     * Returns "server_busy" on status 599 and the signUrl result of the body on 200 or 600. It
     * returns null for any other status or an empty body. URL and I/O failures are logged and
     * rethrown to the caller.
     */
    public static String postRequest(String urlstr, String postContent, String token, String id)
            throws IOException {
        HttpURLConnection urlConnection = null;
        String httpContent = null;

        try {
            URL url = new URL(urlstr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            // Both the connect and the read give up after five seconds, which surfaces as an
            // IOException in the catch below.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);

            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the body is expected to be plain
            // ASCII, such as an encoded parameter string.
            dos.writeBytes(postContent);
            dos.flush();

            int respondCode = urlConnection.getResponseCode();
            Logger.info("HttpUtils", "HttpResponseCode:" + respondCode);
            if (respondCode == 200) {
                InputStream con = urlConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(con);

                StringBuilder sb = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(bis));
                String tmp;
                // readLine drops line endings, so each line gets "\n" added back; a one-line reply
                // "ok" becomes "ok\n".
                while ((tmp = rd.readLine()) != null) {
                    sb.append(tmp).append("\n");
                }
                httpContent = sb.toString();
                con.close();
            } else if (respondCode == 600) {
                InputStream con = urlConnection.getErrorStream();
                BufferedInputStream bis = new BufferedInputStream(con);

                StringBuilder sb = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(bis));
                String tmp;
                while ((tmp = rd.readLine()) != null) {
                    sb.append(tmp).append("\n");
                }
                con.close();
                httpContent = sb.toString();
                Logger.warn("HttpUtils", "encrypt 600 Error!!!:" + sb.toString());
            } else if (respondCode == 599) {
                // This marker is checked by VersionChecker, which maps it to error code 2004.
                httpContent = "server_busy";
            }

            if (respondCode != 200) {
                Logger.warn("HttpUtils", "getVersion error response code is " + respondCode);
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            Logger.warn("HttpUtils", "getVersion error " + mue.getMessage()
                    + "  check whether you network traffic is normal?");
            throw mue;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.warn("HttpUtils", "getVersion error " + e.getMessage()
                    + "  network is not available?");
            throw e;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        Logger.info("HttpUtils", "httpContent:" + httpContent);
        if (httpContent == null || TextUtils.isEmpty(httpContent)) {
            return null;
        }
        // The marker is kept out of signUrl so callers can still match it with equals.
        return httpContent.equals("server_busy") ? httpContent : CommonUtils2.getInstance().signUrl(httpContent, token, id) ;
    }

    /**
     * Returns true only when all arguments are present, the post completes and ReportResponse
     * reads a code of 0. Every exception becomes false, so callers cannot tell a network failure
     * from a rejection.
     */
    public static boolean postJson(Map<String, Object> map, final String serverUrl,
                                   final String token, final String id) {
        if (map == null || TextUtils.isEmpty(serverUrl)
                || TextUtils.isEmpty(token) || TextUtils.isEmpty(id)) {
            return false;
        }
        String data = null;
        boolean isTokenAccepted = false;

        try {
            String json = CommonUtils2.getInstance().buildSignedParams(map, token, id);
            data = postRequest(serverUrl, json, token, id);
            Logger.error("HttpUtils", "post json string:" + data);
            isTokenAccepted = ReportResponse.isSuccess(data);
            return isTokenAccepted;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("HttpUtils", "e:" + e.getMessage());
            return false;
        } catch (Exception e) {
            Logger.error("HttpUtils", "e:" + e.getMessage());
            return false;
        }
    }
}
