/*
 * Wraps a loaded MobileFuse interstitial as the framework's InterstitialAd; show calls it only
 * once it reports loaded.
 */
package com.almevia.mobilefuseadapter

import android.app.Activity

import com.mobilefuse.sdk.MobileFuseInterstitialAd
import com.almevia.msp.api.InterstitialAd

class MobileFuseMspInterstitialAd(
    adapter: MobileFuseAdapter,
    private val interstitialAd: MobileFuseInterstitialAd
) : InterstitialAd(adapter) {
    override fun show(activity: Activity) {
        if (interstitialAd.isLoaded) {
            interstitialAd.showAd()
        }
    }
}
