// Stand-in for the Yandex Mobile Ads SDK: an interstitial that loads at once and is shown as a
// plain dialog, once.
package com.yandex.mobile.ads.interstitial

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError

interface InterstitialAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdShown()
    fun onAdClicked()
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var isLoaded = false
        private set
    private var listener: InterstitialAdEventListener? = null

    fun setInterstitialAdEventListener(listener: InterstitialAdEventListener?) {
        this.listener = listener
    }

    /**
     * Reports the outcome at once without any request; the SDK loads asynchronously over the
     * network.
     */
    fun loadAd(request: AdRequest) {
        if (AdRequest.loadsFail) {
            listener?.onAdFailedToLoad(AdRequestError("no fill"))
        } else {
            isLoaded = true
            listener?.onAdLoaded()
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        val dialog = Dialog(context)
        val ad = TextView(context)
        ad.text = "Ad: $adUnitId"
        ad.textSize = 24f
        ad.setPadding(64, 64, 64, 64)
        ad.setOnClickListener {
            dialog.dismiss()
            listener?.onAdClicked()
        }
        dialog.setContentView(ad)
        dialog.show()
        listener?.onAdShown()
    }
}
