/*
 * Parses one product listing from JSON text, keeping the raw text for toString; only the product
 * ID is exposed through a getter.
 */
package com.norterix.qmote.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  private final String itemType;
  private final String json;
  private final String sku;
  private final String type;
  private final String price;
  private final long priceAmountMicros;
  private final String priceCurrencyCode;
  private final String title;
  private final String description;
  public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
      this.itemType = itemType;
      json = jsonSkuDetails;
      // Malformed JSON throws JSONException; absent keys leave "" or 0, so a missing productId
      // yields an empty SKU.
      JSONObject o = new JSONObject(json);
      sku = o.optString("productId");
      type = o.optString("type");
      price = o.optString("price");
      // Micros are millionths of a currency unit: 1990000 means 1.99.
      priceAmountMicros = o.optLong("price_amount_micros");
      priceCurrencyCode = o.optString("price_currency_code");
      title = o.optString("title");
      description = o.optString("description");
  }

  public String getSku() { return sku; }
  @Override
  public String toString() {
    return "SkuDetails:" + json;
  }
}
