// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: a request with no network.
package com.yandex.mobile.ads.common

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        /** Set by a test to make every load fail, so the no-ad paths run. */
        @JvmStatic
        var loadsFail = false
    }
}

class AdRequestError(val description: String)
