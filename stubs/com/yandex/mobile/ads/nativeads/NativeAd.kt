// Stand-in for the Yandex Mobile Ads SDK: native ads that load at once and bind placeholder
// content into the views of a binder.
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError

class NativeAdException(message: String) : Exception(message)

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)

interface NativeAdLoadListener {
    fun onAdLoaded(nativeAd: NativeAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

class NativeAdRequestConfiguration private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = NativeAdRequestConfiguration(adUnitId)
    }
}

class NativeAdLoader(context: Context) {
    private var listener: NativeAdLoadListener? = null

    fun setNativeAdLoadListener(listener: NativeAdLoadListener?) {
        this.listener = listener
    }

    /**
     * Calls back at once with no request; the SDK loader fetches ads over the network.
     */
    fun loadAd(configuration: NativeAdRequestConfiguration) {
        if (AdRequest.loadsFail) listener?.onAdFailedToLoad(AdRequestError("no fill"))
        else listener?.onAdLoaded(NativeAd(configuration.adUnitId))
    }
}

class NativeAd(private val adUnitId: String) {
    @Throws(NativeAdException::class)
    fun bindNativeAd(binder: NativeAdViewBinder) {
        for ((asset, view) in binder.views) {
            when (view) {
                null -> throw NativeAdException("no view for $asset")
                is TextView -> view.text = if (asset == "title") "Ad: $adUnitId" else asset
                is ImageView -> view.setImageDrawable(ColorDrawable(Color.GRAY))
            }
        }
    }
}

class NativeAdViewBinder private constructor(val views: Map<String, View?>) {
    class Builder(nativeAdView: NativeAdView) {
        private val views = LinkedHashMap<String, View?>()
        private fun bind(asset: String, view: View?) = apply { views[asset] = view }
        fun setAgeView(view: TextView?) = bind("age", view)
        fun setBodyView(view: TextView?) = bind("body", view)
        fun setCallToActionView(view: Button?) = bind("call_to_action", view)
        fun setDomainView(view: TextView?) = bind("domain", view)
        fun setFaviconView(view: ImageView?) = bind("favicon", view)
        fun setFeedbackView(view: ImageView?) = bind("feedback", view)
        fun setIconView(view: ImageView?) = bind("icon", view)
        fun setMediaView(view: ImageView?) = bind("media", view)
        fun setPriceView(view: TextView?) = bind("price", view)
        fun setRatingView(view: TextView?) = bind("rating", view)
        fun setReviewCountView(view: TextView?) = bind("review_count", view)
        fun setSponsoredView(view: TextView?) = bind("sponsored", view)
        fun setTitleView(view: TextView?) = bind("title", view)
        fun setWarningView(view: TextView?) = bind("warning", view)
        fun build() = NativeAdViewBinder(views)
    }
}
