// Stand-in for the MSP SDK's public API (the host that loads this adapter; not served here).
package com.almevia.msp.api

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.almevia.msp.adapter.AdNetworkAdapter

enum class AdFormat { BANNER, NATIVE, INTERSTITIAL, REWARDED }

class AdSize(val width: Int, val height: Int)

class AdRequest(val placementId: String, val adFormat: AdFormat, val adSize: AdSize?)

interface AdListener {
    fun onAdImpression(placementId: String)
    fun onAdClicked(placementId: String)
    fun onAdDismissed(placementId: String)
}

class BannerAdView(val adView: View, val adNetworkAdapter: AdNetworkAdapter)

abstract class InterstitialAd(val adNetworkAdapter: AdNetworkAdapter) {
    abstract fun show(activity: Activity)
}

class NativeAdView(context: Context) : FrameLayout(context) {
    var adTitleView: View? = null
    var adBodyView: View? = null
    var advertiserView: View? = null
    var adCallToActionView: View? = null
    var adMediaView: View? = null
}

abstract class NativeAd(val adNetworkAdapter: AdNetworkAdapter, builder: Builder) {
    val title = builder.title
    val body = builder.body
    val advertiser = builder.advertiser
    val callToAction = builder.callToAction
    val mediaView = builder.mediaView
    val adInfo = mutableMapOf<String, Any>()

    abstract fun prepareViewForInteraction(nativeAdView: Any)

    abstract class Builder(adNetworkAdapter: AdNetworkAdapter) {
        var title: String? = null; private set
        var body: String? = null; private set
        var advertiser: String? = null; private set
        var callToAction: String? = null; private set
        var mediaView: View? = null; private set

        fun title(title: String) = apply { this.title = title }
        fun body(body: String) = apply { this.body = body }
        fun advertiser(advertiser: String) = apply { this.advertiser = advertiser }
        fun callToAction(callToAction: String) = apply { this.callToAction = callToAction }
        fun mediaView(mediaView: View) = apply { this.mediaView = mediaView }

        abstract fun build(): NativeAd
    }
}
