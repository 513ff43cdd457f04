package com.norterix.qmote.wemo;

import com.norterix.qmote.util.Logger;

import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

class KeyRequestTask implements Runnable {
    final WemoKeyFetcher fetcher;
    final WemoDevice device;
    final WemoKeyFetcher.Callback callback;

    KeyRequestTask(WemoKeyFetcher fetcher, WemoDevice device, WemoKeyFetcher.Callback callback) {
        this.fetcher = fetcher;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            HttpParams httpParams = new BasicHttpParams();

            int timeoutConnection = 12000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 12000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParams);

            String getKeyUrl = device.setupUrl.replace("setup.xml", "") + "upnp/control/remoteaccess1";

            HttpPost httpPost = new HttpPost(getKeyUrl);

            httpPost.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
            httpPost.setHeader("SOAPACTION", "\"urn:Belkin:service:remoteaccess:1#RemoteAccess\"");
            httpPost.setHeader("X-User-Agent", "CyberGarage-HTTP/1.0");

            Document postData = WemoUtil.buildGetKeyRequest(device.deviceId);

            if (postData != null) {
                ByteArrayEntity entity = new ByteArrayEntity(WemoUtil.toXmlString(postData).getBytes("UTF-8"));
                httpPost.setEntity(entity);
                HttpResponse response = httpclient.execute(httpPost);
                int responseCode = response.getStatusLine().getStatusCode();
                Logger.info("WemoHttp", "Response Code: " + responseCode);
                if (responseCode == 200) {
                    HttpEntity httpEntity = response.getEntity();
                    String responseData = EntityUtils.toString(httpEntity, "UTF-8");
                    device.smartPrivateKey = WemoUtil.parseSmartPrivateKey(responseData);
                    device.authorizationData = "SDU " + device.deviceId + ":" +
                            WemoUtil.computeHmacSha1(device.smartPrivateKey, device.deviceId, "1893456000") +
                            ":1893456000";
                    Logger.debug("WemoHttp", "smartprivateKey received");
                    WemoRegistry.getInstance().updateDevice(device);
                    fetcher.postResult(true, device.macAddress, callback);
                } else {
                    fetcher.postResult(false, null, callback);
                }
                httpclient.getConnectionManager().shutdown();
            } else {
                Logger.error("WemoHttp", "got null doc");
                fetcher.postResult(false, null, callback);
            }
        } catch (SocketTimeoutException e) {
            fetcher.postResult(false, "timeout", callback);
            Logger.warn("WemoHttp", e.toString());
        } catch (Exception e) {
            Logger.error("WemoHttp", e.toString());
            fetcher.postResult(false, null, callback);
        }
    }
}
