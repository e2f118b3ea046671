// Stand-in for Prebid Mobile's BidResponse (not served here): the adapter only passes it on.
package org.prebid.mobile.rendering.bidding.data.bid

/**
 * Holds no bid data, unlike Prebid's.
 */
class BidResponse
