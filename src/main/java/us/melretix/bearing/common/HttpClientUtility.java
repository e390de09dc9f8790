/*
 * Sends the agent's HTTP requests through one shared Apache HttpClient. post sends a text body,
 * update posts a form carrying a message id, and get fetches a body; each call sets a 3000 ms
 * connection timeout and adds the X-Bearing-Base header made of four pipe-separated identity
 * values. post and update turn every outcome into a ResponseResult, while get returns the body
 * text, null, or "true". buildHeader reads the shared Constants, so callers fill those before
 * calling post or get.
 */
package us.melretix.bearing.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import us.melretix.bearing.analytics.BLog;

public final class HttpClientUtility {
    private static final String LogTag = HttpClientUtility.class.getCanonicalName();
    private static final String HeaderX = "X-Bearing-Base";

    /**
     * One client shared by all calls, so its parameters, including the timeout set on each call,
     * apply to every later request too.
     */
    private static final HttpClient mHttpClient;

    static {
        mHttpClient = new DefaultHttpClient();
    }

    /**
     * With an id "A", key "K" and UDID "U" this gives "A|K|android|U"; a value still null formats
     * as the text "null".
     */
    private static String buildHeader() {
        return String.format("%s|%s|%s|%s",
                Constants.Application_Id,
                Constants.Client_Key,
                "android",
                Constants.UDID
        );
    }

    public static ResponseResult post(String url, String data) {
        mHttpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 3000);
        HttpPost mHttpPost = new HttpPost(url);
        ResponseResult mResult;

        try {
            // The body text is encoded as UTF-8.
            StringEntity entity = new StringEntity(data, HTTP.UTF_8);
            entity.setContentType("application/x-www-form-urlencoded");
            mHttpPost.addHeader(HeaderX, buildHeader());
            mHttpPost.setHeader("Accept", "application/json");
            mHttpPost.setHeader("Content-type", "application/json; charset=UTF-8");
            mHttpPost.setEntity(entity);
            BLog.d(LogTag, Arrays.toString(mHttpPost.getAllHeaders()));

            HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);

            final int statusCode = mHttpResponse.getStatusLine().getStatusCode();
            // The body is read in full even on a non-200 status, which also frees the connection
            // for the next call on the shared client.
            String responseContent = EntityUtils.toString(mHttpResponse.getEntity()).trim();

            // An empty body is replaced by a fixed message, so a successful result never carries
            // empty text.
            if (responseContent.length() == 0) {
                responseContent = "responseContent is empty";
            }
            BLog.d(LogTag, String.format("statusCode : %s  ", statusCode));
            // Only status 200 counts as success; any other status keeps its code but replaces the
            // body with "http server error".
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    mResult = new ResponseResult(true, statusCode, responseContent);
                    break;
                default:
                    mResult = new ResponseResult(false, statusCode, "http server error");
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            mResult = new ResponseResult(false, -1, e.getMessage());
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            mResult = new ResponseResult(false, -1, e.getMessage());
            e.printStackTrace();
        } catch (HttpHostConnectException e) {
            e.printStackTrace();
            mResult = new ResponseResult(false, -1, e.getMessage());
        } catch (ParseException e) {
            mResult = new ResponseResult(false, -1, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            mResult = new ResponseResult(false, -1, e.getMessage());
            e.printStackTrace();
        }
        return mResult;
    }

    /**
     * Works like post, but builds the header from the given arguments instead of Constants and
     * sends a single form field named message_id.
     */
    public static ResponseResult update(String url, String message_id, String application_id, String client_key, String udid) {
        mHttpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 3000);
        HttpPost mHttpPost = new HttpPost(url);
        ResponseResult mResult;

        try {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("message_id", message_id));
            mHttpPost.addHeader(HeaderX, String.format("%s|%s|%s|%s",
                    application_id, client_key, "android", udid));
            // Encoding the form can throw UnsupportedEncodingException, which the first catch
            // turns into a failed result.
            mHttpPost.setEntity(new UrlEncodedFormEntity(nvps));

            BLog.d(LogTag, mHttpPost.getURI().toString());
            BLog.d(LogTag, nvps.toString());
            BLog.d(LogTag, Arrays.toString(mHttpPost.getAllHeaders()));

            HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);

            final int statusCode = mHttpResponse.getStatusLine().getStatusCode();
            String responseContent = EntityUtils.toString(mHttpResponse.getEntity()).trim();

            if (responseContent.length() == 0) {
                responseContent = "responseContent is empty";
            }
            BLog.d(LogTag, String.format("post messageID count statusCode : %s  ", statusCode));

            switch (statusCode) {
                case HttpStatus.SC_OK:
                    mResult = new ResponseResult(true, statusCode, responseContent);
                    break;
                default:
                    mResult = new ResponseResult(false, statusCode, "http server error");
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            mResult = new ResponseResult(false, -1, e.getMessage());
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            mResult = new ResponseResult(false, -1, e.getMessage());
            e.printStackTrace();
        } catch (HttpHostConnectException e) {
            e.printStackTrace();
            mResult = new ResponseResult(false, -1, e.getMessage());
        } catch (ParseException e) {
            mResult = new ResponseResult(false, -1, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            mResult = new ResponseResult(false, -1, e.getMessage());
            e.printStackTrace();
        }
        return mResult;
    }


    /**
     * Returns the body only for status 200; another status or an IO failure gives null, which
     * CheckActive turns into false and IP2City into an empty city.
     */
    public static String get(String uri) {
        String json = null;
        mHttpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 3000);
        // ConnectTimeoutException is an IOException subtype, so its catch must stay above the
        // IOException one or a timeout would yield null instead of "true".
        try {
            HttpGet get = new HttpGet(uri);

            BLog.d(LogTag, uri);
            get.addHeader(HeaderX, buildHeader());
            BLog.d(LogTag, Arrays.toString(get.getAllHeaders()));
            HttpResponse response = mHttpClient.execute(get);

            BLog.d(LogTag, String.format("code : %s ", response.getStatusLine().getStatusCode()));
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                json = EntityUtils.toString(response.getEntity());
            } else {
                // Consuming the unread body releases the connection so the shared client can run
                // its next request.
                EntityUtils.consume(response.getEntity());
            }
        } catch (ConnectTimeoutException e) {
            // a timeout counts as "true"
            json = String.valueOf(true);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

}
