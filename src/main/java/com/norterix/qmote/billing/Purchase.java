/*
 * Parses one purchase record from its JSON text, keeping the raw text, the signature and the given
 * item type alongside the fields read from it.
 */
package com.norterix.qmote.billing;

import org.json.JSONException;
import org.json.JSONObject;

// Represents an in-app product's purchase.
public class Purchase {
  String itemType;
  String originalJson;
  String orderId;
  String packageName;
  String sku;
  long purchaseTime;
  int purchaseState;
  String developerPayload;
  String token;
  boolean autoRenewing;
  String signature;

  public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
      this.itemType = itemType;
      originalJson = jsonPurchaseInfo;
      // Malformed JSON throws JSONException here; missing keys do not, since the opt getters fall
      // back to "", 0 or false.
      JSONObject o = new JSONObject(originalJson);
      orderId = o.optString("orderId");
      packageName = o.optString("packageName");
      sku = o.optString("productId");
      purchaseTime = o.optLong("purchaseTime");
      purchaseState = o.optInt("purchaseState");
      developerPayload = o.optString("developerPayload");
      // Reads "token" first and uses "purchaseToken" only when "token" is absent, so either key
      // name fills the token.
      token = o.optString("token", o.optString("purchaseToken"));
      autoRenewing = o.optBoolean("autoRenewing");
      this.signature = signature;
  }

  public String getItemType() { return itemType; }
  
  public String getSku() { return sku; }
  
  public String getDeveloperPayload() { return developerPayload; }
  
  public String getToken() { return token; }
  
  @Override
  public String toString() { return "PurchaseInfo(type:" + itemType + "):" + originalJson; }
};
