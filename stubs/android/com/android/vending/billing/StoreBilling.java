// Stand-in for the app store's billing service (not rebuilt here): nothing is ever paid. It answers
// every purchase as not completed, and a product counts as owned only when it is in `owned`, which
// nothing in the app fills.
package com.android.vending.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class StoreBilling {
	public static final Set<String> owned = new HashSet<String>();

	public static boolean isPurchased(String sku) {
		return owned.contains(sku);
	}

	public static boolean purchase(Activity activity, String sku) {
		return false;
	}
}
