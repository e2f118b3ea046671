/*
 * Runs one whole host session without assertions. It seeds three fillable placements, initializes,
 * then loads and uses a banner, a native and an interstitial ad, and then tries one unfilled
 * placement and one unsupported format before calling destroyAd. Each loaded ad travels from the
 * bid listener to the next step through the ad field, so each cast right after a load depends on
 * that load having bid synchronously.
 */
package com.almevia.mobilefuseadapter

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.AdSize
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.InterstitialAd
import com.almevia.msp.api.NativeAd
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.mobilefuse.sdk.MobileFuse
import com.mobilefuse.sdk.StandInAd
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Does the MSP SDK's part: loads the adapter and prints each call that it makes to the host's listeners. */
@RunWith(RobolectricTestRunner::class)
class MspHostExample {
    /**
     * Holds the latest winning ad; it is never cleared, so a refused load leaves the previous ad
     * in place.
     */
    private var ad: Any? = null

    private val auctionBidListener = object : AuctionBidListener {
        override fun onSuccess(ad: Any, bidderPlacementId: String, bidderNetworkName: String, bidderCpm: Double) {
            println("bid: ${ad.javaClass.simpleName} for $bidderPlacementId at cpm $bidderCpm")
            // The qualified this is needed because the parameter named ad shadows the field.
            this@MspHostExample.ad = ad
        }

        override fun onError(message: String) = println("refused: $message")
    }

    private val adListener = object : AdListener {
        override fun onAdImpression(placementId: String) = println("impression: $placementId")
        override fun onAdClicked(placementId: String) = println("click: $placementId")
        override fun onAdDismissed(placementId: String) = println("dismissed: $placementId")
    }

    @Test
    fun run() {
        // Only placements seeded here can fill; interstitial-empty is left out, so its load prints
        // a not-filled refusal.
        MobileFuse.ads["banner-home"] = StandInAd(cpmPrice = 1.25)
        MobileFuse.ads["native-feed"] =
            StandInAd(2.5, "Trail Runner 3", "Light shoes for rough paths", "Acme Outdoor", "Shop now", hasVideo = true)
        MobileFuse.ads["interstitial-level"] = StandInAd(cpmPrice = 4.0)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = MobileFuseAdapter()

        val initialized = CountDownLatch(1)
        adapter.initialize(InitializationParameters(isInTestMode = true, isAgeRestrictedUser = true), { network, status, message ->
            println("init: $network $status ($message)")
            initialized.countDown()
        }, activity)
        initialized.await()

        // The placement id goes both into the request and into the bidder placement id, with no
        // bid response.
        fun load(placementId: String, adFormat: AdFormat, adSize: AdSize? = null) = adapter.loadAdCreative(
            null, auctionBidListener, activity, AdRequest(placementId, adFormat, adSize), adListener, placementId, BidderInfo()
        )

        load("banner-home", AdFormat.BANNER, AdSize(320, 50))
        val bannerView = (ad as BannerAdView).adView
        activity.setContentView(bannerView)
        // Running the main looper attaches the banner, which the SDK reports as rendered, before
        // the click is simulated.
        shadowOf(Looper.getMainLooper()).idle()
        bannerView.performClick()

        load("native-feed", AdFormat.NATIVE)
        val nativeAd = ad as NativeAd
        println("native: title=${nativeAd.title}, body=${nativeAd.body}, advertiser=${nativeAd.advertiser}, " +
            "callToAction=${nativeAd.callToAction}, adInfo=${nativeAd.adInfo}")
        val nativeAdView = NativeAdView(activity).apply {
            adTitleView = TextView(activity).apply { text = nativeAd.title }
            adBodyView = TextView(activity).apply { text = nativeAd.body }
            advertiserView = TextView(activity).apply { text = nativeAd.advertiser }
            adCallToActionView = TextView(activity).apply { text = nativeAd.callToAction }
            // mediaView is nullable and stays null when the ad supplied none.
            adMediaView = nativeAd.mediaView
        }
        // Registering the views makes the call-to-action clickable, so the click below reaches
        // adListener.
        nativeAd.prepareViewForInteraction(nativeAdView)
        nativeAdView.adCallToActionView!!.performClick()

        load("interstitial-level", AdFormat.INTERSTITIAL)
        (ad as InterstitialAd).show(activity)

        load("interstitial-empty", AdFormat.INTERSTITIAL)
        // REWARDED is refused, so ad still holds the interstitial.
        load("rewarded-bonus", AdFormat.REWARDED)
        // Called once at the end, so it covers both the banner and the native ad loaded above.
        adapter.destroyAd()
    }
}
