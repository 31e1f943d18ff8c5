/*
 * A settings row that offers a purchase: each constructor runs the shared init, which attaches a
 * BillingDelegate to the hosting activity and sets the summary from its current state. Taps on the
 * row or its widget button both go through onClick, which either starts a purchase and logs an
 * analytics event, or, once purchased, shows a dialog and opens AboutActivity. Callbacks from the
 * delegate refresh the summary.
 */
package com.drakeet.purewriter.widget

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.Button
import com.drakeet.purewriter.AboutActivity
import com.drakeet.purewriter.Analytics
import com.drakeet.purewriter.BillingDelegate
import com.drakeet.purewriter.ContextUtils
import com.drakeet.purewriter.ErrorDialogs
import com.drakeet.purewriter.EventParams
import com.drakeet.purewriter.R

class UnlockProPreference : Preference, BillingDelegate.PurchaseCallback {

    private val billingDelegate: BillingDelegate

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) :
        super(context, attrs, defStyle, defStyleRes)

    init {
        setTitle(context.getString(R.string.en) + " v4.11 ")
        setSummary(R.string.fo)
        setIcon(R.drawable.ex)
        setWidgetLayoutResource(R.layout.d9)
        // The resolved activity must be a FragmentActivity, or this cast throws during
        // construction.
        billingDelegate = BillingDelegate.attach(ContextUtils.getActivity(context) as FragmentActivity, this)
        updateSummary(billingDelegate.isPurchased)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The button is null once updateSummary has set the widget layout to 0, and the safe call
        // then skips the listener.
        val lockButton: Button? = holder.itemView.findViewById(R.id.hv)
        lockButton?.setOnClickListener { onClick() }
    }

    public override fun onClick() {
        super.onClick()
        if (!billingDelegate.isPurchased) {
            billingDelegate.purchase()
            Analytics.logEvent(Analytics.getInstance(),
                "ClickToPurchase", EventParams.of("from", "setting"))
        } else {
            ErrorDialogs.show(context, R.string.fn)
            AboutActivity.start(context)
        }
    }

    override fun onPurchaseStateChanged() {
        updateSummary(billingDelegate.isPurchased)
    }

    override fun onProductPurchased(productId: String) {
        // Only the id "pro" counts as purchased, so any other id sets the unpurchased summary.
        updateSummary(productId == "pro")
    }

    private fun updateSummary(isPurchased: Boolean) {
        if (isPurchased) {
            this@UnlockProPreference.setSummary(R.string.fn)
            // The else branch never restores the widget, so the button stays gone for this
            // instance.
            this@UnlockProPreference.setWidgetLayoutResource(0)
        } else {
            this@UnlockProPreference.setSummary(R.string.fo)
        }
    }
}
