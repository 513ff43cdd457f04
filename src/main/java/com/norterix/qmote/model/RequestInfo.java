/*
 * Carries one saved HTTP request as a numeric method code, a URL, a params string and a JSON flag
 * string.
 */
package com.norterix.qmote.model;

import java.util.HashMap;

public class RequestInfo {
	private int methodCode = 0;
	private String url = null;
	private String params = null;
	private String jsonFlag = "0";
	
	/**
	 * Codes 1-4 map to GET, POST, DELETE and PUT. The map stays empty until the first RequestInfo
	 * is constructed.
	 */
	public static final HashMap<Integer, String> METHOD_NAMES = new HashMap<Integer, String>();
	
	public RequestInfo (int methodCode, String url, String params, String jsonFlag) {
		this.methodCode = methodCode;
		this.url = url;
		this.params = params;
		this.jsonFlag = jsonFlag;
		METHOD_NAMES.put(1, "GET");
		METHOD_NAMES.put(2, "POST");
		METHOD_NAMES.put(3, "DELETE");
		METHOD_NAMES.put(4, "PUT");
	}
	
	public int getMethodCode () {
		return methodCode;
	}
	
	public String getUrl () {
		return url;
	}

	public String getParams () {
		return params;
	}	
	
	public String getJsonFlag() {
		return jsonFlag; 
	}
}
