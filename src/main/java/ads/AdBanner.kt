/*
 * Adds a new banner for one ad unit to a caller's container, then requests its ad; every call adds
 * one more view.
 */
package ads

import android.app.Activity
import android.view.ViewGroup
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest

object AdBanner {
    /** Puts a banner of the given ad unit into the container and loads it. */
    fun load(activity: Activity, adUnitId: String, container: ViewGroup) {
        val banner = BannerAdView(activity)
        banner.adUnitId = adUnitId
        container.addView(banner)
        banner.loadAd(AdRequest.Builder().build())
    }
}
