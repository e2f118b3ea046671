/*
 * Connects the MobileFuse SDK to the msp adapter framework. initialize applies test mode and the
 * COPPA flag on an IO coroutine, then starts the SDK and reports SUCCESS or FAILURE to the init
 * listener. loadAdCreative picks a loader by ad format. Each loader builds a MobileFuse ad, routes
 * its callbacks to the base class handlers for loaded, load error, impression, click and dismiss,
 * starts the load and stores the ad in a field. destroyAd and prepareViewForInteraction read those
 * fields, so a native load must run before views can be registered.
 */
package com.almevia.mobilefuseadapter

import android.content.Context

import com.mobilefuse.sdk.AdError
import com.mobilefuse.sdk.MobileFuseBannerAd
import com.mobilefuse.sdk.MobileFuseInterstitialAd
import com.mobilefuse.sdk.MobileFuseNativeAd
import com.mobilefuse.sdk.MobileFuse
import com.mobilefuse.sdk.MobileFuseSettings
import com.mobilefuse.sdk.SdkInitListener
import com.mobilefuse.sdk.privacy.MobileFusePrivacyPreferences
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.NativeAd
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.util.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

/**
 * Holds at most one ad per format; a later load of the same format replaces the stored reference.
 */
class MobileFuseAdapter(): AdNetworkAdapter() {
    /**
     * Prepended to the loaders' log lines so adapter messages can be told apart.
     */
    private val tagPrefix = "[Adapter: MobileFuse]"
    override val adNetworkName = "mobilefuse"

    private var bannerAd: MobileFuseBannerAd? = null
    private var nativeAd: MobileFuseNativeAd? = null
    private var interstitialAd: MobileFuseInterstitialAd? = null

    /**
     * Each format is released in its own way: the banner is destroyed, the native ad's views are
     * unregistered, and the interstitial reference is only dropped. Nulling every field makes a
     * later prepareViewForInteraction return early.
     */
    override fun destroyAd() {
        bannerAd?.destroy()
        bannerAd = null
        nativeAd?.unregisterViews()
        nativeAd = null
        interstitialAd = null
    }

    override fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Context
    ) {
        super.initialize(initParams, adapterInitListener, context)

        // The setup runs on the IO dispatcher, so initialize returns before the SDK is ready and
        // the listener hears the outcome later.
        CoroutineScope(Dispatchers.IO).launch {
            // Test mode is only ever switched on here; a false flag leaves the SDK setting
            // unchanged.
            if (initParams.isInTestMode) {
                MobileFuseSettings.setTestMode(true)
            }
            // isAgeRestrictedUser becomes the COPPA flag, and the preferences are set before
            // MobileFuse.init is called.
            val privacyPreferences = MobileFusePrivacyPreferences.Builder()
                .setSubjectToCoppa(initParams.isAgeRestrictedUser)
                .build()
            MobileFuse.setPrivacyPreferences(privacyPreferences)

            // Either outcome is reported as AdNetwork.MobileFuse with the status's own message;
            // only the failure path also logs.
            MobileFuse.init(object : SdkInitListener {
                override fun onInitSuccess() {
                    adapterInitListener.onComplete(
                        AdNetwork.MobileFuse,
                        AdapterInitStatus.SUCCESS,
                        AdapterInitStatus.SUCCESS.message
                    )
                }

                override fun onInitError() {
                    Logger.info("MobileFuse init failed")
                    adapterInitListener.onComplete(
                        AdNetwork.MobileFuse,
                        AdapterInitStatus.FAILURE,
                        AdapterInitStatus.FAILURE.message
                    )
                }
            })
        }
    }

    override fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {
        super.loadAdCreative(
            bidResponse,
            auctionBidListener,
            context,
            adRequest,
            adListener,
            bidderPlacementId,
            bidderInfo
        )

        // Only banner, native and interstitial create a MobileFuse ad; any other format fails at
        // once through handleAdLoadError.
        when (adRequest.adFormat) {
            AdFormat.BANNER -> {
                loadBannerAd(
                    context = context,
                    bidderPlacementId = bidderPlacementId,
                    auctionBidListener = auctionBidListener,
                    adRequest = adRequest,
                    adListener = adListener
                )
            }
            AdFormat.NATIVE -> {
                loadNativeAd(
                    context = context,
                    bidderPlacementId = bidderPlacementId,
                    auctionBidListener = auctionBidListener,
                    adRequest = adRequest,
                    adListener = adListener
                )
            }
            AdFormat.INTERSTITIAL -> {
                loadInterstitialAd(
                    context = context,
                    bidderPlacementId = bidderPlacementId,
                    auctionBidListener = auctionBidListener,
                    adRequest = adRequest,
                    adListener = adListener
                )
            }
            else -> {
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load MobileFuse Ad: Unsupported Ad Format: ${adRequest.adFormat}"
                )
            }
        }
    }

    private fun loadBannerAd(
        context: Context,
        bidderPlacementId: String,
        auctionBidListener: AuctionBidListener,
        adRequest: AdRequest,
        adListener: AdListener
    ) {
        Logger.info("$tagPrefix start to load mobilefuse banner ads: $bidderPlacementId")
        // Exact sizes map to fixed MobileFuse sizes, and any other size falls back to adaptive, so
        // 320x100 becomes BANNER_ADAPTIVE. mfAdSize is null only when the request has no size.
        val mfAdSize = adRequest.adSize?.let { size ->
            when {
                size.width == 300 && size.height == 50 -> MobileFuseBannerAd.AdSize.BANNER_300x50
                size.width == 320 && size.height == 50 -> MobileFuseBannerAd.AdSize.BANNER_320x50
                size.width == 300 && size.height == 250 -> MobileFuseBannerAd.AdSize.BANNER_300x250
                size.width == 728 && size.height == 90 -> MobileFuseBannerAd.AdSize.BANNER_728x90
                else -> MobileFuseBannerAd.AdSize.BANNER_ADAPTIVE
            }
        }
        if (mfAdSize == null) {
            // Unlike the other failure paths, this one calls auctionBidListener.onError directly
            // instead of handleAdLoadError.
            auctionBidListener.onError("Failed to load MobileFuse Ad: invalid ad size.")
            return
        }

        val ad = MobileFuseBannerAd(context, bidderPlacementId, mfAdSize)
        // Auto refresh is off, so the banner keeps the creative loaded for this bid.
        ad.isAutorefreshEnabled = false
        // Captured by the listener below: the first of loaded, no fill or error sets it, and the
        // other two then return without reporting.
        var isLoadResultNotified = false
        ad.setListener(object: MobileFuseBannerAd.Listener {
            override fun onAdLoaded() {
                if (isLoadResultNotified) return
                isLoadResultNotified = true
                Logger.info("$tagPrefix successfully loaded mobilefuse banner ads ...")
                // The CPM is taken from the winning bid, or 0.0 when the ad has no winning bid
                // info.
                handleAdLoaded(
                    adObj = BannerAdView(ad, this@MobileFuseAdapter),
                    auctionBidListener = auctionBidListener,
                    bidderPlacementId = bidderPlacementId,
                    bidderNetworkName = bidderPlacementId,
                    bidderCpm = ad.winningBidInfo?.cpmPrice ?: 0.0
                )
            }

            override fun onAdNotFilled() {
                if (isLoadResultNotified) return
                isLoadResultNotified = true
                Logger.info("$tagPrefix failed to load mobilefuse banner ads ... no fill")
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load MobileFuse banner Ad: ad not filled"
                )
            }

            // A rendered banner counts as an impression, so handleAdImpression fires on render and
            // not on load.
            override fun onAdRendered() {
                handleAdImpression(
                    adListener = adListener,
                    adRequest = adRequest
                )
            }
            // Expiry and expand or collapse events are not passed on to the framework.
            override fun onAdExpired() { }
            override fun onAdExpanded() { }
            override fun onAdCollapsed() { }
            override fun onAdClicked() {
                handleAdClicked(
                    adListener = adListener,
                    adRequest = adRequest
                )
            }
            // Only the first load result counts here, so an error after a successful load does not
            // reach the auction listener.
            override fun onAdError(adError: AdError) {
                if (isLoadResultNotified) return
                isLoadResultNotified = true
                Logger.info("${tagPrefix} failed to load mobilefuse banner ads ...${adError.errorCode}")
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load MobileFuse banner Ad: ${adError.errorMessage}"
                )
            }
        })
        // The listener is attached before loadAd so no callback is missed, and the field is set
        // only after the load has started.
        ad.loadAd()
        bannerAd = ad
    }

    private fun loadNativeAd(
        context: Context,
        bidderPlacementId: String,
        auctionBidListener: AuctionBidListener,
        adRequest: AdRequest,
        adListener: AdListener
    ) {
        Logger.info("$tagPrefix start to load mobilefuse native ads: $bidderPlacementId")
        val ad = MobileFuseNativeAd(context, bidderPlacementId)
        var isLoadResultNotified = false
        ad.setListener(object : MobileFuseNativeAd.Listener {
            override fun onAdLoaded() {
                // The flag is set so that a no fill or error arriving after the load is ignored.
                isLoadResultNotified = true
                Logger.info("$tagPrefix successfully loaded mubilefuse native ads ...")
                // Each text asset defaults to an empty string when missing, and a media view is
                // added only when the SDK returns a main content view.
                val mspNativeAd = MobileFuseMspNativeAd.Builder(this@MobileFuseAdapter)
                    .title(ad.getTitle(""))
                    .body(ad.getDescriptionText(""))
                    .advertiser(ad.getSponsoredText(""))
                    .callToAction(ad.getCtaButtonText(""))
                    .apply {
                        ad.getMainContentView()?.let {
                            mediaView(it)
                        }
                    }
                    .build()
                // Records whether the main content is video, so readers of adInfo can tell video
                // creatives apart.
                mspNativeAd.adInfo["isVideo"] = ad.hasMainVideo()
                handleAdLoaded(
                    adObj = mspNativeAd,
                    auctionBidListener = auctionBidListener,
                    bidderPlacementId = bidderPlacementId,
                    bidderNetworkName = bidderPlacementId,
                    bidderCpm = ad.winningBidInfo?.cpmPrice ?: 0.0
                )
            }

            override fun onAdNotFilled() {
                if (isLoadResultNotified) return
                isLoadResultNotified = true
                Logger.info("$tagPrefix failed to load mobilefuse native ads ... no fill")
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load MobileFuse native Ad: ad not filled"
                )
            }

            override fun onAdRendered() {
                handleAdImpression(
                    adListener = adListener,
                    adRequest = adRequest
                )
            }
            override fun onAdExpired() { }
            // Clicks on the registered native views reach the framework through handleAdClicked.
            override fun onAdClicked() { handleAdClicked(adListener, adRequest)}
            override fun onAdError(error: AdError) {
                if (isLoadResultNotified) return
                isLoadResultNotified = true
                Logger.info("$tagPrefix failed to load mobilefuse native ads ...${error.errorCode}")
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load MobileFuse native Ad: ${error.errorMessage}"
                )
            }
        })
        ad.loadAd()
        nativeAd = ad

    }

    private fun loadInterstitialAd(
        context: Context,
        bidderPlacementId: String,
        auctionBidListener: AuctionBidListener,
        adRequest: AdRequest,
        adListener: AdListener
    ) {
        Logger.info("$tagPrefix start to load mobilefuse interstitial ads: $bidderPlacementId")
        // Follows the same pattern as the native loader, but wraps the ad in
        // MobileFuseMspInterstitialAd so showing it goes through the framework.
        val ad = MobileFuseInterstitialAd(context, bidderPlacementId)
        var isLoadResultNotified = false
        ad.setListener(object: MobileFuseInterstitialAd.Listener {
            override fun onAdLoaded() {
                isLoadResultNotified = true
                Logger.info("$tagPrefix successfully loaded mobilefuse interstitial ads ...")
                handleAdLoaded(
                    adObj = MobileFuseMspInterstitialAd(this@MobileFuseAdapter, ad),
                    auctionBidListener = auctionBidListener,
                    bidderPlacementId = bidderPlacementId,
                    bidderNetworkName = bidderPlacementId,
                    bidderCpm = ad.winningBidInfo?.cpmPrice ?: 0.0
                )
            }

            override fun onAdNotFilled() {
                if (isLoadResultNotified) return
                isLoadResultNotified = true
                Logger.info("$tagPrefix failed to load mobilefuse interstitial ads ... no fill")
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load MobileFuse interstitial Ad: ad not filled"
                )
            }

            override fun onAdRendered() {
                handleAdImpression(
                    adListener = adListener,
                    adRequest = adRequest
                )
            }
            override fun onAdExpired() {}
            override fun onAdClicked() { handleAdClicked(adListener, adRequest)}
            // The error may be null; string interpolation then writes "null" for the code and
            // message instead of throwing.
            override fun onAdError(error: AdError?) {
                if (isLoadResultNotified) return
                isLoadResultNotified = true
                Logger.info("$tagPrefix failed to load mobilefuse interstitial ads ...${error?.errorCode}")
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load MobileFuse interstitial Ad: ${error?.errorMessage}"
                )
            }
            // Only the interstitial reports a dismissal, because banner and native listeners have
            // no close callback.
            override fun onAdClosed() {
                handleAdDismissed(adListener, adRequest)
            }
        })
        ad.loadAd()
        interstitialAd = ad
    }

    /**
     * The NativeAd argument is not used; views are registered on the stored nativeAd, which is the
     * most recent native load. The method returns silently when the view is not a NativeAdView or
     * no native ad is stored, either before a load or after destroyAd. listOfNotNull drops any
     * asset views the layout leaves unset.
     */
    override fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any) {
        if (nativeAdView !is NativeAdView) return
        val ad = this.nativeAd ?: return
        val clickableViews = listOfNotNull(
            nativeAdView.adTitleView,
            nativeAdView.adBodyView,
            nativeAdView.advertiserView,
            nativeAdView.adCallToActionView,
            nativeAdView.adMediaView,
        )
        ad.registerViewForInteraction(nativeAdView, clickableViews)
    }
}
