/*
 * A native ad type whose builder returns this subclass, so prepareViewForInteraction hands view
 * registration to adNetworkAdapter, passing itself along.
 */
package com.almevia.mobilefuseadapter

import com.almevia.msp.api.NativeAd

class MobileFuseMspNativeAd(
    mobileFuseAdapter: MobileFuseAdapter,
    nativeAdBuilder: NativeAd.Builder
) : NativeAd(mobileFuseAdapter, nativeAdBuilder) {
    override fun prepareViewForInteraction(nativeAdView: Any) {
        adNetworkAdapter.prepareViewForInteraction(this, nativeAdView)
    }

    class Builder(private val adNetworkAdapter: MobileFuseAdapter) : NativeAd.Builder(adNetworkAdapter) {
        override fun build(): NativeAd {
            return MobileFuseMspNativeAd(adNetworkAdapter, this)
        }
    }
}
