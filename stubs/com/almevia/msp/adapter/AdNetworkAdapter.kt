// Stand-in for the MSP SDK's adapter API (the host that loads ad network adapters; not served here).
package com.almevia.msp.adapter

import android.content.Context
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.NativeAd
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

enum class AdNetwork { MobileFuse }

enum class AdapterInitStatus(val message: String) {
    SUCCESS("Adapter initialized"),
    FAILURE("Adapter failed to initialize")
}

fun interface AdapterInitListener {
    fun onComplete(adNetwork: AdNetwork, status: AdapterInitStatus, message: String)
}

class InitializationParameters(val isInTestMode: Boolean, val isAgeRestrictedUser: Boolean)

abstract class AdNetworkAdapter {
    abstract val adNetworkName: String

    abstract fun destroyAd()

    open fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Context
    ) {}

    open fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {}

    open fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any) {}

    fun handleAdLoaded(
        adObj: Any,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
        bidderNetworkName: String,
        bidderCpm: Double
    ) = auctionBidListener.onSuccess(adObj, bidderPlacementId, bidderNetworkName, bidderCpm)

    fun handleAdLoadError(auctionBidListener: AuctionBidListener, bidderPlacementId: String, message: String) =
        auctionBidListener.onError(message)

    fun handleAdImpression(adListener: AdListener, adRequest: AdRequest) = adListener.onAdImpression(adRequest.placementId)

    fun handleAdClicked(adListener: AdListener, adRequest: AdRequest) = adListener.onAdClicked(adRequest.placementId)

    fun handleAdDismissed(adListener: AdListener, adRequest: AdRequest) = adListener.onAdDismissed(adRequest.placementId)
}
