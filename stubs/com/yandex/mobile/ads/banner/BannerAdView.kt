// Stand-in for the Yandex Mobile Ads SDK: a banner that shows a plain placeholder once loaded.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.yandex.mobile.ads.common.AdRequest

class BannerAdView(context: Context) : TextView(context) {
    var adUnitId: String? = null

    init {
        visibility = GONE
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
    }

    /**
     * Shows fixed text at once; the SDK fetches ads remotely.
     */
    fun loadAd(request: AdRequest) {
        if (AdRequest.loadsFail) return
        text = "Ad: $adUnitId"
        visibility = VISIBLE
    }
}
