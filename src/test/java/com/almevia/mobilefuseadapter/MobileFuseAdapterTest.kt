/*
 * Runs the MobileFuse adapter through the MSP adapter API under Robolectric, against the stub
 * MobileFuse SDK, and checks init, bids, load errors and listener events for banner, native and
 * interstitial ads. Each test seeds placements in MobileFuse.ads, calls initialize, then loads
 * through load, which reads the winning ad back from the bids list. Bids and load errors arrive
 * through auctionBidListener, while impressions, clicks and dismissals arrive through adListener
 * as strings tagged with the placement id. The stub SDK fills synchronously, so each assertion can
 * follow its call directly.
 */
package com.almevia.mobilefuseadapter

import android.app.Activity
import android.os.Looper
import android.view.View
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.AdSize
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.mobilefuse.sdk.AdError
import com.mobilefuse.sdk.MobileFuse
import com.mobilefuse.sdk.MobileFuseBannerAd
import com.mobilefuse.sdk.MobileFuseSettings
import com.mobilefuse.sdk.StandInAd
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobileFuseAdapterTest {
    /**
     * JUnit builds a new instance for each test, so the activity, adapter and the three recording
     * lists start fresh; only the MobileFuse object outlives a test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = MobileFuseAdapter()
    /**
     * Filled by onSuccess with the ad and its CPM; tests read the CPM with single(), which also
     * checks that exactly one bid arrived.
     */
    private val bids = mutableListOf<Pair<Any, Double>>()
    private val errors = mutableListOf<String>()
    private val events = mutableListOf<String>()

    private val auctionBidListener = object : AuctionBidListener {
        override fun onSuccess(ad: Any, bidderPlacementId: String, bidderNetworkName: String, bidderCpm: Double) {
            bids += ad to bidderCpm
        }

        override fun onError(message: String) {
            errors += message
        }
    }

    private val adListener = object : AdListener {
        override fun onAdImpression(placementId: String) { events += "impression $placementId" }
        override fun onAdClicked(placementId: String) { events += "click $placementId" }
        override fun onAdDismissed(placementId: String) { events += "dismissed $placementId" }
    }

    @Before
    fun setUp() {
        // MobileFuse is a process-wide object, so its ads, failInit, readiness, privacy
        // preferences and test mode are cleared here to stop one test's state from reaching the
        // next.
        MobileFuse.reset()
        MobileFuse.ads["banner"] = StandInAd(cpmPrice = 1.5)
        // The positional order is price, title, description, sponsored text and CTA text; the
        // native test expects these as title, body, advertiser and call to action.
        MobileFuse.ads["native"] = StandInAd(2.0, "Title", "Description", "Sponsor", "Install", hasVideo = true)
        MobileFuse.ads["interstitial"] = StandInAd(cpmPrice = 3.0)
    }

    private fun initialize(): List<Any> {
        // MobileFuse.init here calls back synchronously, so await returns at once; if no callback
        // came, await would block with no timeout.
        val done = CountDownLatch(1)
        var result = emptyList<Any>()
        adapter.initialize(InitializationParameters(isInTestMode = true, isAgeRestrictedUser = true), { network, status, message ->
            result = listOf(network, status, message)
            done.countDown()
        }, activity)
        done.await()
        return result
    }

    private fun load(placementId: String, adFormat: AdFormat, adSize: AdSize? = null): Any? {
        adapter.loadAdCreative(
            null, auctionBidListener, activity, AdRequest(placementId, adFormat, adSize), adListener, placementId, BidderInfo()
        )
        // Returns the newest bid even when this load failed, because bids is never cleared;
        // callers cast the result only after loads that should succeed.
        return bids.lastOrNull()?.first
    }

    private fun loadNative(): Pair<MobileFuseMspNativeAd, NativeAdView> {
        val nativeAd = load("native", AdFormat.NATIVE) as MobileFuseMspNativeAd
        // A call-to-action view is set so that prepareViewForInteraction has a view to make
        // clickable.
        val nativeAdView = NativeAdView(activity).apply { adCallToActionView = View(activity) }
        nativeAd.prepareViewForInteraction(nativeAdView)
        return nativeAd to nativeAdView
    }

    @Test
    fun initializeSetsTestModeAndCoppaThenReportsSuccess() {
        assertEquals(listOf(AdNetwork.MobileFuse, AdapterInitStatus.SUCCESS, AdapterInitStatus.SUCCESS.message), initialize())
        assertEquals(true, MobileFuseSettings.testMode)
        // The test expects isAgeRestrictedUser = true to reach the SDK as subjectToCoppa.
        assertEquals(true, MobileFuse.privacyPreferences?.subjectToCoppa)
    }

    @Test
    fun initializeReportsFailure() {
        // With failInit set, MobileFuse.init leaves isReady false and calls onInitError.
        MobileFuse.failInit = true
        assertEquals(listOf(AdNetwork.MobileFuse, AdapterInitStatus.FAILURE, AdapterInitStatus.FAILURE.message), initialize())
    }

    @Test
    fun bannerBidsThenReportsImpressionAndClick() {
        initialize()
        // The test expects a 320 by 50 request to map to BANNER_320x50 and to bid at the seeded
        // 1.5 CPM.
        val view = (load("banner", AdFormat.BANNER, AdSize(320, 50)) as BannerAdView).adView as MobileFuseBannerAd
        assertEquals(MobileFuseBannerAd.AdSize.BANNER_320x50, view.adSize)
        assertEquals(1.5, bids.single().second, 0.0)
        activity.setContentView(view)
        // Running the main looper attaches the view, and the banner then calls onAdRendered. The
        // test expects this to appear as the impression, before the click.
        shadowOf(Looper.getMainLooper()).idle()
        view.performClick()
        assertEquals(listOf("impression banner", "click banner"), events)
    }

    @Test
    fun bannerSizesAndLoadErrors() {
        // This load runs before initialize, so the SDK reports it is not initialized, which gives
        // the first expected message.
        load("banner", AdFormat.BANNER, AdSize(320, 50))
        initialize()
        val view = (load("banner", AdFormat.BANNER, AdSize(100, 100)) as BannerAdView).adView as MobileFuseBannerAd
        // The test expects a size with no matching SDK size, such as 100 by 100, to fall back to
        // the adaptive banner with no error.
        assertEquals(MobileFuseBannerAd.AdSize.BANNER_ADAPTIVE, view.adSize)
        // The test expects a missing size to be refused with the invalid-size message, which names
        // no format.
        load("banner", AdFormat.BANNER)
        // The placement empty is not in the ads map, so the SDK calls onAdNotFilled.
        load("empty", AdFormat.BANNER, AdSize(320, 50))
        assertEquals(
            listOf(
                "Failed to load MobileFuse banner Ad: MobileFuse SDK is not initialized",
                "Failed to load MobileFuse Ad: invalid ad size.",
                "Failed to load MobileFuse banner Ad: ad not filled"
            ),
            errors
        )
    }

    @Test
    fun nativeAdHoldsTheAdAndReportsImpressionAndClick() {
        initialize()
        val (nativeAd, nativeAdView) = loadNative()
        assertEquals(listOf("Title", "Description", "Sponsor", "Install"),
            listOf(nativeAd.title, nativeAd.body, nativeAd.advertiser, nativeAd.callToAction))
        assertNotNull(nativeAd.mediaView)
        assertEquals(true, nativeAd.adInfo["isVideo"])
        // The impression comes from registering views in loadNative, before this click.
        nativeAdView.adCallToActionView!!.performClick()
        assertEquals(listOf("impression native", "click native"), events)
    }

    @Test
    fun interstitialShowsOnceWithImpressionAndDismissal() {
        initialize()
        val interstitialAd = load("interstitial", AdFormat.INTERSTITIAL) as MobileFuseMspInterstitialAd
        assertEquals(3.0, bids.single().second, 0.0)
        interstitialAd.show(activity)
        // The second show must add no events, because the expected list holds one impression and
        // one dismissal.
        interstitialAd.show(activity)
        assertEquals(listOf("impression interstitial", "dismissed interstitial"), events)
    }

    @Test
    fun nativeAndInterstitialLoadErrors() {
        load("native", AdFormat.NATIVE)
        load("interstitial", AdFormat.INTERSTITIAL)
        initialize()
        load("empty", AdFormat.NATIVE)
        load("empty", AdFormat.INTERSTITIAL)
        // This ad loads and bids normally; its showError is reported only when views are
        // registered or the ad is shown.
        MobileFuse.ads["broken"] = StandInAd(1.0, showError = AdError(2, "show failed"))
        (load("broken", AdFormat.NATIVE) as MobileFuseMspNativeAd).prepareViewForInteraction(NativeAdView(activity))
        (load("broken", AdFormat.INTERSTITIAL) as MobileFuseMspInterstitialAd).show(activity)
        // Only the four load errors are listed, so neither show error may reach the bid listener.
        assertEquals(
            listOf(
                "Failed to load MobileFuse native Ad: MobileFuse SDK is not initialized",
                "Failed to load MobileFuse interstitial Ad: MobileFuse SDK is not initialized",
                "Failed to load MobileFuse native Ad: ad not filled",
                "Failed to load MobileFuse interstitial Ad: ad not filled"
            ),
            errors
        )
    }

    @Test
    fun unsupportedFormatIsRefused() {
        initialize()
        // The error names the format by its enum name, REWARDED.
        load("rewarded", AdFormat.REWARDED)
        assertEquals(listOf("Failed to load MobileFuse Ad: Unsupported Ad Format: REWARDED"), errors)
    }

    @Test
    fun destroyAdStopsBannerAndNativeCallbacks() {
        initialize()
        val bannerView = (load("banner", AdFormat.BANNER, AdSize(320, 50)) as BannerAdView).adView
        val (_, nativeAdView) = loadNative()
        events.clear()
        // events was just cleared, so the earlier impressions don't count; after destroyAd,
        // neither click may reach adListener.
        adapter.destroyAd()
        bannerView.performClick()
        nativeAdView.adCallToActionView!!.performClick()
        assertEquals(emptyList<String>(), events)
    }
}
