package com.norterix.qmote.event;

import java.util.Map;

/**
 * Param object holder
 */
public class ParamHolder {
	
	// Map containing event param
	Map<String,String> map = null;
	
	public ParamHolder(Map<String,String> paramMap) {
		map = paramMap;
	}
	
	/**
	 * Returns the same map given to the constructor, which may be null.
	 */
	public Map<String,String> getParams() {
		return map;
	}

}
