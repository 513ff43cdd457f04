/*
 * Sends the cloud bridge's POST calls (activation check, OAuth start, authenticate, unlink,
 * discovery, device actions) through the shared Volley queue and reports each outcome to a
 * callback. Each public call builds a request class that adds a bearer header, pairs it with a
 * success and an error listener, and queues it. The listeners parse the reply, call back into the
 * parse and notify methods here, and those post the outcome onto the Handler made in the
 * constructor. Results are true on success, false only when a reply says so, and null for
 * transport, parse or server errors.
 */
package com.norterix.qmote.cloud2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseArray;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norterix.qmote.R;
import com.norterix.qmote.activity.WebActivity;
import com.norterix.qmote.model.DeviceEntry;
import com.norterix.qmote.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudApiClient {

	/**
	 * Log tag shared with the package's request listeners.
	 */
	final static String TAG = CloudApiClient.class.getSimpleName();
	
	/**
	 * Read once when the class loads, from the system property qmote.bridgeUrl, with the literal
	 * as fallback.
	 */
	private static String baseUrl = System.getProperty("qmote.bridgeUrl", "https://xim.example/v1");
	
	/**
	 * Maps the integer channel id given to the constructor to the name sent as xim_channel; an id
	 * not in it yields null.
	 */
	public final static SparseArray<String> CHANNEL_NAMES = new ChannelNames();
    /**
     * Volley DefaultRetryPolicy with initial timeout 0 ms, one retry and backoff multiplier 1, set
     * on every request this client queues.
     */
    static RetryPolicy RETRY_POLICY = new DefaultRetryPolicy(0, 1, 1f);
    
    private Context mContext;
    private Activity activity;
    /**
     * Created in the constructor, so it is bound to the constructing thread's Looper; both notify
     * methods post there.
     */
    private Handler mHandler = null;
    
	/**
	 * Channel name from CHANNEL_NAMES; discovery and openAuthorizationPage branch on it.
	 */
	String channel;
	/**
	 * Read once in the constructor; a token stored later is not seen until a new client is made.
	 */
	String accessToken;
	/**
	 * Base JSON body for every call; startOauth and sendAction copy it before adding fields, so it
	 * keeps its four keys.
	 */
	private JSONObject requestBody;
	    
    /**
     * Must run on a thread with a Looper because of new Handler(), and channel must be non-null
     * since it is unboxed. The token comes from the QCLOUD_SP preference oauth_token.
     */
    public CloudApiClient(Context context, Activity activity, Integer channel) {
    	Logger.info(TAG, "channel: "+channel);
    	this.mContext = context;
    	this.activity = activity;
        this.mHandler = new Handler();
        this.channel = CHANNEL_NAMES.get(channel);
        this.accessToken = mContext.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE).getString("oauth_token", "");
        try {
	        JSONObject additionalInfo = new JSONObject();
	        // Only id 25 gives xim_type thermostat; ids 16 and 23, and any other, give light.
	        if(channel.intValue() == 25) {
	        	additionalInfo.put("xim_type", "thermostat");
	        } else {
	        	additionalInfo.put("xim_type", "light");
	        }
			additionalInfo.put("xim_channel", this.channel);
			additionalInfo.put("xim_channel_set", 0);
			// The same stored token goes in the body as quantum_token and in the Authorization
			// header.
			additionalInfo.put("quantum_token", mContext.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE).getString("oauth_token", ""));
			requestBody = additionalInfo;
        } catch (Exception e) {
        	Logger.error(TAG, e.toString());
        }
    }
    
    private String timestampQuery() {
    	return "?timeStamp" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }
    
    public interface StatusCallback {
        void onResult(Boolean success);
    }

    /**
     * Posts the base body to /activated; ActivateSuccessListener reports the reply's activated
     * flag. An exception while building or queueing reports null.
     */
    public void activate(final StatusCallback callback) {
    	Logger.debug(TAG, "isActivated");
        try {
            JsonObjectRequest request =
            		new ActivateRequest(this, Request.Method.POST,
                    baseUrl + "/activated" + timestampQuery(), requestBody,
                    new ActivateSuccessListener(this, callback),
                    new ActivateErrorListener(this, callback));
            request.setRetryPolicy(RETRY_POLICY);
            RequestManager.getInstance(mContext).add(request);
        } catch (Exception e) {
        	Logger.error(TAG, e.getMessage());
        	notifyStatus(null, callback);
        }
    }
    
    public void startOauth(final StatusCallback callback) {
    	Logger.debug(TAG, "oauthRedirect");
        try {
        	// Round-tripping through toString gives an independent copy, so redirect_url never
        	// leaks into requestBody for later calls.
        	JSONObject additionalInfo = new JSONObject(requestBody.toString());
        	additionalInfo.put("redirect_url", "qmote://");
            JsonObjectRequest request =
            		new OauthRequest(this, Request.Method.POST,
		            baseUrl + "/oauthUrl" + timestampQuery(), additionalInfo,
		            new OauthSuccessListener(this, callback),
		            new OauthErrorListener(this, callback));
		    request.setRetryPolicy(RETRY_POLICY);
		    RequestManager.getInstance(mContext).add(request);
        } catch (Exception e) {
        	Logger.error(TAG, e.getMessage());
        	notifyStatus(null, callback);
        }
    }
    
    /**
     * Called by OauthSuccessListener with the URL from the reply. It opens WebActivity, passing
     * the URL, the current activity's class name and a type: 1 for lifx, 2 for hue, 3 for any
     * other channel including nest.
     */
    final void openAuthorizationPage(String url) {
    	Logger.debug(TAG, "authorizationPage");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("class", activity.getClass().getName());
        if(channel.equals("lifx"))
        	intent.putExtra("type", 1);
        else if(channel.equals("hue"))
        	intent.putExtra("type", 2);
        else
        	intent.putExtra("type", 3);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.transition.activity_change_enter, R.transition.activity_change_exit);
        Logger.debug(TAG, "go to authorization page");
    }
    
    /**
     * Posts the base body to /authenticate; the callback gets true only when the reply's result
     * has err_no 0, otherwise null.
     */
    public void authenticate(final StatusCallback callback) {
        Logger.debug(TAG, "authenticate");
        try {
            JsonObjectRequest request =
            		new AuthenticateRequest(this, Request.Method.POST,
                    baseUrl + "/authenticate" + timestampQuery(), requestBody,
                    new AuthenticateSuccessListener(this, callback),
                    new AuthenticateErrorListener(this, callback));
            request.setRetryPolicy(RETRY_POLICY);
            RequestManager.getInstance(mContext).add(request);
        } catch (Exception e) {
        	Logger.error(TAG, e.getMessage());
        	notifyStatus(null, callback);
        }
    }
    
    /**
     * Posts the base body to /unlink and reports true for err_no 0, otherwise null.
     */
    public void unlink(final StatusCallback callback) {
    	Logger.debug(TAG, "unlink");
        try {
            JsonObjectRequest request =
            		new UnlinkRequest(this, Request.Method.POST,
                    baseUrl + "/unlink" + timestampQuery(), requestBody,
                    new UnlinkSuccessListener(this, callback),
                    new UnlinkErrorListener(this, callback));
            request.setRetryPolicy(RETRY_POLICY);
            RequestManager.getInstance(mContext).add(request);
        } catch (Exception e) {
        	Logger.error(TAG, e.getMessage());
        	notifyStatus(null, callback);
        }
    }
    
    /**
     * Posts the base body to /discovery; on success the reply fills DeviceCache for nest or
     * DeviceRegistry for the other channels.
     */
    public void discover(final StatusCallback callback) {
    	Logger.debug(TAG, "discovery");
        try {
            JsonObjectRequest request =
            		new DiscoveryRequest(this, Request.Method.POST,
                    baseUrl + "/discovery" + timestampQuery(), requestBody,
                    new DiscoverySuccessListener(this, callback),
                    new DiscoveryErrorListener(this, callback));
            request.setRetryPolicy(RETRY_POLICY);
            RequestManager.getInstance(mContext).add(request);
        } catch (Exception e) {
        	Logger.error(TAG, e.getMessage());
        	notifyStatus(null, callback);
        }
    }
    
    /**
     * The message is empty on success, the server's error text on a rejection, and the error or
     * exception text on a transport or local failure.
     */
    public interface ActionCallback {
        void onResult(Boolean success, String message);
    }
    
    /**
     * onoff 3 sends toggle, 1 sends onoff true, and any other value sends onoff false; rgb is
     * added only when non-null.
     */
    public void setDeviceState(String deviceId, int onoff, Integer rgb, final ActionCallback callback) {
    	JSONObject action = new JSONObject();
    	try {
            if(onoff == 3) // toggle
    			action.put("toggle", true);
    		else
    			action.put("onoff", onoff == 1); 
            if (rgb != null) {
                // Keeps the low 24 bits as six uppercase hex digits: 0xFF00FF80 gives "#00FF80"
                // and 255 gives "#0000FF".
                String stringRgb = String.format("#%06X", 0xFFFFFF & rgb);
                action.put("rgb", stringRgb);
            }
    	} catch (Exception e) {
    		Logger.error(TAG, e.toString());
    	}
    	// Runs even if building the action threw, sending whatever keys were already added.
    	sendAction(deviceId, action, callback);
    }
    
    public void sendAction(final String deviceId, final JSONObject action, final ActionCallback callback) {
    	Logger.debug(TAG, "action");
        try {
        	// Copies the base body so device_id and action go only into this request.
        	JSONObject request = new JSONObject(requestBody.toString());
        	request.put("device_id", deviceId);
        	request.put("action", action);
        	Logger.debug(TAG, action.toString());
            JsonObjectRequest actionRequest =
                	new ActionRequest(this, Request.Method.POST,
	                baseUrl + "/action" + timestampQuery(), request,
	                new ActionSuccessListener(this, callback),
	                new ActionErrorListener(this, callback));
	        actionRequest.setRetryPolicy(RETRY_POLICY);
	        RequestManager.getInstance(mContext).add(actionRequest);
        } catch (Exception e) {
        	Logger.error(TAG, e.toString());
        	notifyAction(null, e.toString(), callback);
        }
    }
    
    /**
     * Registers each listed light as "light: " plus its name, e.g. "light: Kitchen", only when
     * that name is not yet known, so the first id wins. Groups get "group: " and skip that check.
     * Returns true, or null on any JSON error.
     */
    final Boolean parseLights(String jsonString) {
    	DeviceRegistry registry = DeviceRegistry.getInstance();
    	try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray devices = json.getJSONArray("list");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                String deviceName = "light: " + device.getString("device_name");
                String deviceId = registry.getDeviceId(deviceName);
                if (deviceId == null) {
                    registry.register(deviceName, device.getString("device_id"));
                    Logger.verbose(TAG, "add " + deviceName);
                }
            }

            // A missing groups array throws here after the lights are already registered, so the
            // method returns null while those lights stay.
            JSONArray groups = json.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                String deviceName = "group: " + group.getString("group_name");
                registry.register(deviceName, group.getString("group_id"));
                Logger.verbose(TAG, "add " + deviceName);
            }
    	} catch (Exception e) {
    		Logger.error(TAG, e.toString());
    		return null;
    	}
    	return true;
    }
    
    /**
     * Appends one entry per listed device with no duplicate check, so repeated discovery grows the
     * cache. Returns true or null.
     */
    final Boolean parseNestDevices(String jsonString) {
    	DeviceCache cache = DeviceCache.getInstance();
    	try {
    		JSONObject json = new JSONObject(jsonString);
    		JSONArray devices = json.getJSONArray("list");
    		for(int i=0; i<devices.length(); i++) {
    			JSONObject device = devices.getJSONObject(i);
    			DeviceEntry entry = new DeviceEntry();
    			entry.name = device.getString("device_name");
    			entry.deviceId = device.getString("device_id");
    			entry.isGroup = device.getBoolean("is_group");
    			entry.actionSupport = device.getString("action_support");
    			cache.add(entry);
    		}
    	} catch (Exception e) {
    		Logger.error(TAG, e.toString());
    		return null;
    	}
    	return true;
    }

	/**
	 * Takes the string form of a reply's result field, not the whole reply. It returns true only
	 * when that string parses to an object with err_no 0, and null otherwise, never false:
	 * {"err_no":0} gives true, while {"err_no":115}, a missing err_no or non-JSON text gives null.
	 */
	final Boolean isResultOk(String jsonString) {
		try {
            JSONObject json = new JSONObject(jsonString);
            if(json.getInt("err_no") == 0) {
            	return true;
            }
    	} catch (Exception e) {
    		Logger.error(TAG, e.toString());
    	}
		return null;
	}
	
	/**
	 * A null callback drops the result; otherwise the callback runs on a later turn of the
	 * Handler's Looper, even when called on that thread.
	 */
	final void notifyStatus(Boolean result, final StatusCallback callback) {
		if(callback != null) {
			mHandler.post(new StatusCallbackNotifier(this, callback, result));
		}
	}
	
	/**
	 * Same posting rule as notifyStatus, carrying the message with the result.
	 */
	void notifyAction(Boolean result, String message, final ActionCallback callback) {
		if(callback != null) {
			mHandler.post(new ActionCallbackNotifier(this, callback, result, message));
		}
	}

	/**
	 * Turns each char back into its ISO-8859-1 byte and decodes the bytes as UTF-8, undoing UTF-8
	 * text read as Latin-1; for example "Ã©" becomes "é". Returns null if either charset is
	 * unsupported.
	 */
	public static String toUtf8(String str) {
        String out = null;
        try {
            byte[] buff = str.getBytes("ISO-8859-1");
            out = new String(buff, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return out;
    }
}
