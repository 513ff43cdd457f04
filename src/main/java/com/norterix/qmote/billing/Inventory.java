package com.norterix.qmote.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Represents an inventory of SKU details and purchases.
public class Inventory {
  Map<String,SkuDetails> skuMap = new HashMap<String,SkuDetails>();
  Map<String,Purchase> purchaseMap = new HashMap<String,Purchase>();
  
  Inventory() {
  }

  /**
   * Returns null when no purchase is recorded for the SKU.
   */
  public Purchase getPurchase(String sku) {
	  return purchaseMap.get(sku);
  }

  // Returns a list of all owned product IDs of the given item type
  List<String> getPurchasedSkusOfType(String itemType) {
	  List<String> result = new ArrayList<String>();
	  for (Purchase p : purchaseMap.values()) {
		  if (p.getItemType().equals(itemType)) result.add(p.getSku());
	  }
	  return result;
  }

  void addSkuDetails(SkuDetails d) { skuMap.put(d.getSku(), d); }

  /**
   * Keyed by SKU, so a later purchase of the same SKU replaces the earlier one.
   */
  void addPurchase(Purchase p) { purchaseMap.put(p.getSku(), p); }
};
