/*
 * Wraps BillingStore for the one product, "pro". attach builds the delegate and schedules the
 * ready callback. isPurchased and isPro both ask BillingStore. purchase reports its outcome to the
 * callback and, on success, to the rest of the app through RxBus.
 */
package com.drakeet.purewriter;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

/**
 * Buys "pro" through the store and tells its callback what happened.
 */
public final class BillingDelegate {

  public static final String PRODUCT_ID = "pro";

  private final FragmentActivity activity;
  private final PurchaseCallback callback;

  private BillingDelegate(FragmentActivity activity, PurchaseCallback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  /** The callback hears onBillingInitialized once the store is ready, after this returns. */
  public static BillingDelegate attach(FragmentActivity activity, PurchaseCallback callback) {
    BillingDelegate delegate = new BillingDelegate(activity, callback);
    // Posting to the main looper makes the callback run on a later turn of the main thread, even
    // when attach is called there.
    new Handler(Looper.getMainLooper()).post(callback::onBillingInitialized);
    return delegate;
  }

  public boolean isPurchased() {
    return BillingStore.isPurchased(PRODUCT_ID);
  }

  public boolean isPro() {
    return isPurchased();
  }

  public void purchase() {
    if (BillingStore.purchase(activity, PRODUCT_ID)) {
      callback.onProductPurchased(PRODUCT_ID);
      // The event goes out after the callback, so the buying screen hears first.
      RxBus.INSTANCE.post(new ProPurchasedEvent());
    } else {
      callback.onPurchaseStateChanged();
    }
  }

  public interface PurchaseCallback {
    default void onBillingInitialized() {
    }

    default void onPurchaseStateChanged() {
    }

    void onProductPurchased(String productId);
  }
}
