/*
 * Static helpers that check Android connectivity and send HTTP requests through the Apache
 * HttpClient. Every request method builds its own client with createHttpClient, so calls share no
 * connection pool or other state. The client uses HTTP/1.1 and UTF-8, with a 5 s connect timeout
 * and a 10 s read timeout. Methods that declare CloudHttpException wrap any failure in one, throw
 * it through rethrowUnchecked and otherwise return the response body as a string without looking
 * at the status code. getStatusCode and the void post, put and delete log their failures and
 * return normally.
 */
package com.norterix.qmote.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.norterix.qmote.util.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Holds only static members and no fields, so calls on different threads share nothing here.
 */
public class HttpHelper {

    /**
     * Returns a new client on each call and never returns null. Plain sockets serve http on port
     * 80 and the default SSLSocketFactory serves https on 443. If any step throws, the message is
     * logged and a DefaultHttpClient with default parameters is returned instead, so the timeouts
     * and charset set here do not apply in that case.
     */
    private static HttpClient createHttpClient() {
        HttpClient client = null;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            // Both values are in milliseconds. CONNECTION_TIMEOUT bounds setting up the
            // connection, and SO_TIMEOUT bounds each wait for data on the socket.
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The thread-safe manager is required by this constructor pairing, but each client
            // stays local to the single call that created it.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            Logger.debug("HttpUtil", e.getMessage());
            client = new DefaultHttpClient();
        }
        return client;
    }

    /**
     * Returns true only when the connectivity service exists and reports an active network that is
     * connected. A missing service, no active network or a network that is still connecting all
     * give false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean status = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager
                    .getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                status = true;
            }
        }
        return status;
    }

    /**
     * Applies the same checks as isNetworkConnected and also requires the active network to be
     * TYPE_WIFI, so a connected mobile network gives false.
     */
    public static boolean isWifiConnected(Context context) {
        boolean status = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager
                    .getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    status = true;
                }
            }
        }

        return status;
    }

    /**
     * Sends params as a UTF-8 form body and returns the response body. Any exception from
     * encoding, executing or reading is rethrown as a CloudHttpException that carries only the
     * original message, not its cause.
     */
    public static String postForm(String url, List<NameValuePair> params) throws CloudHttpException {
        String result = "";

        HttpClient client = createHttpClient();

        HttpPost post = new HttpPost(url);
        Logger.debug("HttpUtil", url);

        try {
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");
            post.setEntity(formEntity);

            HttpResponse response = client.execute(post);

            post.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

            HttpEntity entity = response.getEntity();

            // EntityUtils.toString decodes the body with the charset the response declares, or
            // ISO-8859-1 when none is given. A response without an entity makes it throw, and that
            // ends up as a CloudHttpException.
            result = EntityUtils.toString(entity);
        } catch (Exception e) {
            // With T chosen as RuntimeException the compiler sees no checked exception, yet the
            // CloudHttpException itself is thrown. The outer throw never runs; it only tells the
            // compiler that the block cannot complete normally.
            throw HttpHelper.<RuntimeException>rethrowUnchecked(new CloudHttpException(e.getMessage()));
        }
        return result;
    }

    /**
     * Same flow as postForm, plus an optional bearer header. An empty token sends no Authorization
     * header, and a token such as abc sends "Bearer abc". A null token makes isEmpty throw inside
     * the try, so the caller gets a CloudHttpException.
     */
    public static String postFormWithToken(String bearerToken, String url, List<NameValuePair> params) throws CloudHttpException {
        String result = "";

        HttpClient client = createHttpClient();

        HttpPost post = new HttpPost(url);
        post.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        Logger.debug("HttpUtil", url);

        try {
            if (!bearerToken.isEmpty())
                post.setHeader("Authorization", "Bearer " + bearerToken);

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");
            post.setEntity(formEntity);

            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();

            result = EntityUtils.toString(entity);
        } catch (Exception e) {
            throw HttpHelper.<RuntimeException>rethrowUnchecked(new CloudHttpException(e.getMessage()));
        }
        return result;
    }

    /**
     * Sends data unchanged as a JSON body and returns the response text. A null data string makes
     * the StringEntity constructor throw inside the try, so it is reported as a
     * CloudHttpException.
     */
    public static String postJson(String bearerToken, String url, String data) throws CloudHttpException {
        String result = "";

        HttpClient client = createHttpClient();

        HttpPost post = new HttpPost(url);
        post.addHeader("Content-Type", "application/json");
        Logger.debug("HttpUtil", url);

        try {
            if (!bearerToken.isEmpty())
                post.setHeader("Authorization", "Bearer " + bearerToken);
            // The body bytes are UTF-8, while the Content-Type header set above names no charset.
            StringEntity entity = new StringEntity(data, "UTF-8");

            post.setEntity(entity);
            HttpResponse response = client.execute(post);

            HttpEntity respEntity = response.getEntity();

            result = EntityUtils.toString(respEntity);
        } catch (Exception e) {
            throw HttpHelper.<RuntimeException>rethrowUnchecked(new CloudHttpException(e.getMessage()));
        }

        return result;
    }

    /**
     * A GET with an optional bearer header. A non-2xx response is not treated as an error, so an
     * error page body is returned like any other body.
     */
    public static String getWithToken(String bearerToken, String url) throws CloudHttpException {
        String result = "";

        HttpClient client = createHttpClient();

        HttpGet get = new HttpGet(url);
        Logger.debug("HttpUtil", url);

        try {
            if (!bearerToken.isEmpty())
                get.setHeader("Authorization", "Bearer " + bearerToken);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();

            result = EntityUtils.toString(entity);
        } catch (Exception e) {
            throw HttpHelper.<RuntimeException>rethrowUnchecked(new CloudHttpException(e.getMessage()));
        }

        return result;
    }

    /**
     * This is the only body-returning method that turns one failure into an empty string instead
     * of a CloudHttpException. A caller therefore cannot tell a read timeout apart from a real
     * empty body.
     */
    public static String get(String url) throws CloudHttpException {
        String result = "";

        HttpClient client = createHttpClient();
        HttpGet get = new HttpGet(url);
        Logger.debug("HttpUtil", url);

        try {
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();

            result = EntityUtils.toString(entity);
        } catch (SocketTimeoutException e) {
            // a timeout yields an empty result
        } catch (Exception e) {
            throw HttpHelper.<RuntimeException>rethrowUnchecked(new CloudHttpException(e.getMessage()));
        }
        return result;
    }

    /**
     * When context is non-null it is passed to execute, so state such as cookies or credentials
     * held in it is used and updated across calls. A null context uses the client's own default
     * context.
     */
    public static String putForm(String bearerToken, HttpContext context, String url, List<NameValuePair> params) throws CloudHttpException {
        String result = "";

        HttpClient client = createHttpClient();
        HttpPut put = new HttpPut(url);
        Logger.debug("HttpUtil", url);
        try {
            if (!bearerToken.isEmpty())
                put.setHeader("Authorization", "Bearer " + bearerToken);

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");

            put.setEntity(formEntity);

            HttpResponse response;
            if (context == null)
                response = client.execute(put);
            else
                response = client.execute(put, context);

            HttpEntity entity = response.getEntity();

            result = EntityUtils.toString(entity);
        } catch (Exception e) {
            throw HttpHelper.<RuntimeException>rethrowUnchecked(new CloudHttpException(e.getMessage()));
        }

        return result;
    }

    /**
     * Sends a DELETE whose parameters go in the query string, because the body is left empty. The
     * url should carry no query of its own, since "?" is appended as is: url?x=1 with [a=1]
     * becomes url?x=1?a=1.
     */
    public static String deleteWithQuery(String bearerToken, String url, List<NameValuePair> params) throws CloudHttpException {
        String result = "";
        String paramsString = "";
        String endPoint = url;

        // Names and values are percent-encoded. Example: [a=1, b=x y] gives url?a=1&b=x%20y. A null
        // list leaves the URL untouched, while an empty list leaves a trailing "?".
        if (params != null) {
            endPoint += "?";
            for (Iterator<NameValuePair> iter = params.iterator(); iter.hasNext(); ) {
                NameValuePair pair = iter.next();
                paramsString += Uri.encode(pair.getName()) + "=" + Uri.encode(pair.getValue());
                if (iter.hasNext())
                    paramsString += "&";
            }
            endPoint += paramsString;
        }

        HttpClient client = createHttpClient();
        // URI.create runs outside the try block, so a url with a space or other character
        // illegal in a URI throws IllegalArgumentException directly, not CloudHttpException.
        HttpDelete delete = new HttpDelete(URI.create(endPoint));
        Logger.debug("HttpUtil", endPoint);

        // These values repeat what createHttpClient already sets. They matter when that method
        // fell back to a default client, which has no such timeouts.
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

        try {
            if (!bearerToken.isEmpty())
                delete.setHeader("Authorization", "Bearer " + bearerToken);
            HttpResponse response = client.execute(delete);
            HttpEntity entity = response.getEntity();

            result = EntityUtils.toString(entity);
        } catch (Exception e) {
            throw HttpHelper.<RuntimeException>rethrowUnchecked(new CloudHttpException(e.getMessage()));
        }

        return result;
    }

    /**
     * Returns the HTTP status code of a GET, or 0 when anything fails. The body is read and logged
     * at info level before the status is taken. Exceptions are logged and never thrown to the
     * caller.
     */
    public static int getStatusCode(String url) {

        int status = 0;
        HttpClient client = createHttpClient();
        HttpGet get = new HttpGet(url);
        Logger.debug("HttpUtil", "Get - " + url);

        HttpResponse response;
        try {
            response = client.execute(get);

            HttpEntity entity = response.getEntity();
            String responseString = EntityUtils.toString(entity);
            Logger.info("HttpUtil", responseString);
            StatusLine statusLine = response.getStatusLine();
            // status is assigned only after the body has been read, so a failure while reading the
            // body still gives 0 even though a status line arrived.
            status = statusLine.getStatusCode();

        } catch (ClientProtocolException e) {
            Logger.error("HttpUtil", "ClientProtocolException:" + e.getMessage());
        } catch (IOException e) {
            Logger.error("HttpUtil", "IOException:" + e.getMessage());
        } catch (Exception e) {
            Logger.error("HttpUtil", "Exception:" + e.getMessage());
        }
        return status;
    }

    /**
     * Sends a POST whose result is only logged: the status code and body go to the info log and
     * failures go to the error log. The JSON Accept and Content-type headers are set only when an
     * entity is given, and a null entity sends no body.
     */
    public static void post(String url, StringEntity entity) {
        String responseString = "";

        HttpClient client = createHttpClient();
        HttpPost post = new HttpPost(url);
        Logger.debug("HttpUtil", "Post - " + url);

        if (entity != null) {
            post.setEntity(entity);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
        }

        HttpResponse response;
        try {
            response = client.execute(post);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            Logger.info("HttpUtil", Integer.toString(statusCode));
            HttpEntity respEntity = response.getEntity();

            responseString = EntityUtils.toString(respEntity);
            Logger.info("HttpUtil", responseString);
        } catch (ClientProtocolException e) {
            Logger.error("HttpUtil", "ClientProtocolException:" + e.getMessage());
        } catch (IOException e) {
            Logger.error("HttpUtil", "IOException:" + e.getMessage());
        } catch (Exception e) {
            Logger.error("HttpUtil", "Exception:" + e.getMessage());
        }
    }

    /**
     * Sends a DELETE with no body. Its status code and response body are logged at info level, and
     * any failure is logged at error level rather than thrown.
     */
    public static void delete(String url, StringEntity entity) {
        String responseString = "";

        HttpClient client = createHttpClient();
        HttpDelete delete = new HttpDelete(url);
        Logger.debug("HttpUtil", "Delete - " + url);

        HttpResponse response;
        try {
            response = client.execute(delete);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            Logger.info("HttpUtil", Integer.toString(statusCode));
            HttpEntity respEntity = response.getEntity();

            responseString = EntityUtils.toString(respEntity);
            Logger.info("HttpUtil", responseString);
        } catch (ClientProtocolException e) {
            Logger.error("HttpUtil", "ClientProtocolException:" + e.getMessage());
        } catch (IOException e) {
            Logger.error("HttpUtil", "IOException:" + e.getMessage());
        } catch (Exception e) {
            Logger.error("HttpUtil", "Exception:" + e.getMessage());
        }
    }

    /**
     * Mirrors post with the PUT method. The JSON headers and the body are added only for a
     * non-null entity, and the outcome is only logged.
     */
    public static void put(String url, StringEntity entity) {
        String responseString = "";

        HttpClient client = createHttpClient();
        HttpPut put = new HttpPut(url);
        Logger.debug("HttpUtil", "Put - " + url);

        if (entity != null) {
            put.setEntity(entity);
            put.setHeader("Accept", "application/json");
            put.setHeader("Content-type", "application/json");
        }

        HttpResponse response;
        try {
            response = client.execute(put);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            Logger.info("HttpUtil", Integer.toString(statusCode));
            HttpEntity respEntity = response.getEntity();

            responseString = EntityUtils.toString(respEntity);
            Logger.info("HttpUtil", responseString);
        } catch (ClientProtocolException e) {
            Logger.error("HttpUtil", "ClientProtocolException:" + e.getMessage());
        } catch (IOException e) {
            Logger.error("HttpUtil", "IOException:" + e.getMessage());
        } catch (Exception e) {
            Logger.error("HttpUtil", "Exception:" + e.getMessage());
        }
    }

    // Throws the given exception without declaring it, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it cannot fail at runtime and the original
        // exception is thrown as is. The RuntimeException return type is never produced; it only
        // lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
