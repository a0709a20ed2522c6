/*
 * Turns interstitial events into app effects: a click only runs the given callback, and load
 * results are ignored.
 */
package ads

import android.content.SharedPreferences
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

/** Records when the ad is shown as "mezh2", which decides when the next one may load. */
class InterstitialListener(private val prefs: SharedPreferences, private val onClick: () -> Unit) :
    InterstitialAdEventListener {
    override fun onAdLoaded() {}

    override fun onAdFailedToLoad(error: AdRequestError) {}

    /**
     * Stores epoch milliseconds; apply() updates memory at once and writes to disk later.
     */
    override fun onAdShown() = prefs.edit().putLong("mezh2", System.currentTimeMillis()).apply()

    override fun onAdClicked() = onClick()
}
