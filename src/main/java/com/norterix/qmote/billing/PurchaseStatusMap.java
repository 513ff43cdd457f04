/*
 * Maps purchase status names to the integer codes 1 through 4.
 */
package com.norterix.qmote.billing;

import java.util.HashMap;

final class PurchaseStatusMap extends HashMap<String, Integer> {
	PurchaseStatusMap() {
		put("not_purchased", 1);
		put("trial", 2);
		put("expired", 3);
		put("purchased", 4);
	}
}
