/*
 * Wraps a JSON string whose "wemos" array lists devices, each with status, name and wemo_type
 * fields. Every method parses the string again. toNormalizedJson, withoutStatus and
 * getDisplayNames build new results and leave the stored string as it is. swapStatus is the only
 * one that rewrites the stored json. Status codes "2" and "3" are swapped or mapped to "0" and
 * "1", and getDisplayNames turns a status into an on, off or toggle label.
 */
package com.norterix.qmote.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * wemo info
 */

public class WemoInfo {

    String json = null;

    public WemoInfo(String json) {
        this.json = json;
    }

    /**
     * Returns a new string with name, wemo_type and authorization_data removed and status mapped.
     * Returns null if parsing fails or any element lacks status.
     */
    public String toNormalizedJson() {

        String ret = null;

        try {

            JSONObject mainObject = new JSONObject(json);
            JSONArray wemos = mainObject.getJSONArray("wemos");

            for (int i = 0; i < wemos.length(); i++) {

                //remove name, type and authorization data
                JSONObject wemo = wemos.getJSONObject(i);
                wemo.remove("name");
                wemo.remove("wemo_type");
                wemo.remove("authorization_data");

                //construct status
                String status = wemo.getString("status");

                // For example status "3" becomes "1" and "2" becomes "0"; any other status, such
                // as "1", stays as it is.
                if (status.equals("2")) {
                    wemo.put("status", "0");
                } else if (status.equals("3")) {
                    wemo.put("status", "1");
                }

            }

            Logger.verbose("WemoInfo", mainObject.toString());
            ret = mainObject.toString();
        } catch (Exception e) {
            Logger.error("WemoInfo", e.toString());
        }

        return ret;
    }

    /**
     * Changes this object and returns it, swapping status "2" with "3" in each element, so calling
     * it twice restores the original. On any exception it returns null; json is assigned only
     * after the loop succeeds, so the stored string is then unchanged.
     */
    public WemoInfo swapStatus() {

        WemoInfo ret = this;

        try {

            JSONObject mainObject = new JSONObject(json);
            JSONArray wemos = mainObject.getJSONArray("wemos");

            for (int i = 0; i < wemos.length(); i++) {

                JSONObject wemo = wemos.getJSONObject(i);
                String status = wemos.getJSONObject(i).getString("status");

                if (status.equals("2")) {
                    wemo.put("status", "3");
                } else if (status.equals("3")) {
                    wemo.put("status", "2");
                }
            }

            Logger.verbose("WemoInfo", mainObject.toString());
            ret.json = mainObject.toString();

        } catch (Exception e) {

            Logger.error("WemoInfo", e.toString());
            ret = null;
        }

        return ret;
    }


    /**
     * Returns a new string with status removed from every element, or null if parsing fails.
     */
    public String withoutStatus() {

        String ret = null;

        try {

            JSONObject mainObject = new JSONObject(json);
            JSONArray wemos = mainObject.getJSONArray("wemos");

            for (int i = 0; i < wemos.length(); i++) {

                //remove status
                JSONObject wemo = wemos.getJSONObject(i);
                wemo.remove("status");
            }

            Logger.verbose("WemoInfo", mainObject.toString());
            ret = mainObject.toString();
        } catch (Exception e) {

            Logger.error("WemoInfo", e.toString());
        }

        return ret;
    }

    public String getJson() {
        return json;
    }

    /**
     * Gives one label per element, in array order. Any exception, such as a missing status,
     * wemo_type or name, yields an empty array instead of a partial one.
     */
    public String[] getDisplayNames(@NonNull Context context) {
        String[] names = null;
        try {

            JSONObject mainObject = new JSONObject(json);
            JSONArray wemos = mainObject.getJSONArray("wemos");

            names = new String[wemos.length()];

            for (int i = 0; i < wemos.length(); i++) {

                String defaultState = wemos.getJSONObject(i).getString("status");
                String wemoType = wemos.getJSONObject(i).getString("wemo_type");

                // For example, an element with wemo_type CoffeeMaker and name Brew gets just
                // "Brew". A non-coffee element with status "2" and name Lamp gets the toggle
                // string followed by " - Lamp".
                if (wemoType.equals("CoffeeMaker")) {
                    names[i] = "";
                } else {
                    if (defaultState.equals("1")) {
                        names[i] = context.getString(R.string.on) + " - ";
                    } else if (defaultState.equals("0")) {
                        names[i] = context.getString(R.string.off) + " - ";
                    } else {
                        names[i] = context.getString(R.string.toggle) + " - ";
                    }
                }

                names[i] += wemos.getJSONObject(i).getString("name");

            }
        } catch (Exception e) {
            Logger.error("WemoInfo", e.getMessage());
            names = new String[0];
        }

        return names;
    }
}
