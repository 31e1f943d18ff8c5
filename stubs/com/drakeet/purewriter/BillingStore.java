// Stand-in for the app store's billing service: nothing can be bought here, so every purchase
// answers unpaid. Only a test may mark a product bought, through markPurchased.
package com.drakeet.purewriter;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public final class BillingStore {

    private static final Set<String> purchased = new HashSet<>();

    private BillingStore() {
    }

    public static synchronized boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    /** Returns whether the product is paid for; the stand-in store never takes a payment. */
    public static boolean purchase(Activity activity, String productId) {
        return isPurchased(productId);
    }

    public static synchronized void markPurchased(String productId, boolean bought) {
        if (bought) purchased.add(productId); else purchased.remove(productId);
    }
}
