// Stand-in for the MSP SDK's auction API (the host that loads this adapter; not served here).
package com.almevia.msp.auction

interface AuctionBidListener {
    fun onSuccess(ad: Any, bidderPlacementId: String, bidderNetworkName: String, bidderCpm: Double)
    fun onError(message: String)
}

class BidderInfo
