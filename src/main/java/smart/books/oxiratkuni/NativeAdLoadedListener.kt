/*
 * Adapts native ad loading to one lambda: each loaded ad goes straight to it, and a failed load is
 * dropped with no retry.
 */
package smart.books.oxiratkuni

import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener

/** Hands a loaded native ad to the callback; without one, no ad dialog is shown. */
class NativeAdLoadedListener(private val callback: (NativeAd) -> Unit) : NativeAdLoadListener {
    override fun onAdLoaded(nativeAd: NativeAd) = callback(nativeAd)

    override fun onAdFailedToLoad(error: AdRequestError) {}
}
