/*
 * Describes one thermostat mode choice by mode name, label, id, temperature scale and a
 * temperature string, and turns it into display text or a JSON command. getInfo formats the label,
 * the mode and the temperature with a degree unit, or with minutes for fan. toJson maps the mode
 * name to a number, then picks the JSON keys by mode and scale, reading ranges written as
 * low-high.
 */
package com.norterix.qmote.model;

import com.norterix.qmote.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatMode {
    public static final String TAG = ThermostatMode.class.getSimpleName();
	
	private String mode = "";
	private String label = "";
	private String id = "";
	private int scale = 0;    // 0 - unknown, 1 - Celsius, other - Fahrenheit
	private String temperature = "0";
	
	public ThermostatMode(String mode, String label, String id, int scale, String temperature) {
		this.mode = mode;
		this.label = label;
		this.id = id;
		this.scale = scale;
		this.temperature = temperature;
	}
	
	public String getMode() {
		return mode;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getId() {
		return id;
	}
	
	public int getScale() {
		return scale;
	}
	
	public String getTemperature() {
		return temperature;
	}
	
	public String getInfo() {
		// For example, label "Den" with temperature "15" gives "Den - fan(15mins)". A null mode
		// throws NullPointerException here.
		if (mode.equals("fan")) {
			// temperature is fan timer duration
		  return label + " - " + mode + "(" + temperature + "mins)";
		}
		
		// Only scale 1 picks Celsius, so scale 0 (unknown) also shows the Fahrenheit sign. Label
		// "Den", mode "heat", "21" and scale 1 give "Den - heat(21°C)"; a null temperature drops
		// the bracket.
		String info = temperature == null ? 
				"" : "(" + temperature + (scale == 1? "\u00b0C" : "\u00b0F") + ")";    // u00b0 is degree symbol
		return label + " - " + mode + info;
	}
	
	/*
	 * heat: target_temperature_f(c)
	 * cool: target_temperature_f(c)
     * eco: target_temperature_low_f(c) & target_temperature_high_f(c)
     * heat-cool: target_temperature_low_f(c) & target_temperature_high_f(c)
     * off:
     * fan: fan_timer_duration
     * 
     * home: homeaway
     * away: homeaway
	 */
	public JSONObject toJson() {
		JSONObject ojCommand = new JSONObject();
		
		try{
			// A mode string with no case leaves -1, which matches nothing below, so an empty JSON
			// object is returned.
			int modeNo = -1;
			switch (mode) {
			  case "home" : 
				modeNo = 0;
				break;
			  case "away" :
				modeNo = 1;
				break;
			  case "eco" :
				modeNo = 2;
				break;
			  case "heat-cool" :
				modeNo = 3;
				break;
			  case "heat" :
				modeNo = 4;
				break;                                				
			  case "cool" :
				modeNo = 5;
				break;
			  case "off" :
				modeNo = 6;
				break;
			  case "fan" :
				modeNo = 7;
				break;
			}
			
			switch (modeNo) {
			  case 6: 
				ojCommand.put("mode", mode);
				break;
			  case 0 : // home
			  case 1 : // away
				ojCommand.put("homeaway", mode);
				break;
			  case 7 : // fan
				ojCommand.put("fan_timer_duration", temperature);
				break;
			  case 2 : // eco
			  case 3 : // heat-cool
				// With an unknown scale only the mode name is sent, without temperatures.
				if (scale == 0) {
				  ojCommand.put("mode", mode);
				}
				else {
				  if (scale == 1) {  // Celsius
					JSONObject t = new JSONObject();
					// "18-24" splits into low 18.0 and high 24.0, nested under the mode key as
					// {"eco":{"target_temperature_low_c":18.0,"target_temperature_high_c":24.0}}.
					// A string without "-" throws ArrayIndexOutOfBoundsException, which is not
					// caught here.
					String[] splits = temperature.split("-");
					t.put("target_temperature_low_c", Float.valueOf(splits[0]));
					t.put("target_temperature_high_c", Float.valueOf(splits[1]));
					ojCommand.put(mode, t);
				  }
				  else {             // Fahrenheit
					JSONObject t = new JSONObject();
					String[] splits = temperature.split("-");
					// Fahrenheit values are parsed as whole numbers, so "65.5-75" throws
					// NumberFormatException, which escapes the JSONException handler.
					t.put("target_temperature_low_f", Integer.valueOf(splits[0]));
					t.put("target_temperature_high_f", Integer.valueOf(splits[1]));
					ojCommand.put(mode, t);
				  }
				}
				break;
			  case 4 : // heat
			  case 5 : // cool
				if (scale == 0) {
				  ojCommand.put("mode", mode);
				}
				else {
				  if (scale == 1) {
					JSONObject t = new JSONObject();
					// A single value is used here, so "21.5" gives
					// {"heat":{"target_temperature_c":21.5}}.
					t.put("target_temperature_c", Float.valueOf(temperature));
				    ojCommand.put(mode, t);
				  }
				  else {
					JSONObject t = new JSONObject();
					t.put("target_temperature_f", Integer.valueOf(temperature));
				    ojCommand.put(mode, t);
				  }
				}
				break;
			}
		} catch (JSONException jex) {
			// Only JSONException is caught; it is logged and the partly filled object is still
			// returned.
			Logger.error(TAG, jex.toString());
		}
		
		return ojCommand;
	}
}
