// Stand-in for the MobileFuse ad SDK (an ad service, not rebuilt here). It reaches no ad server:
// it fills only the ads that the host example or a test puts into MobileFuse.ads.
package com.mobilefuse.sdk

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mobilefuse.sdk.privacy.MobileFusePrivacyPreferences

/** An ad that the stand-in can fill; a loaded ad's winningBidInfo. showError is reported when it is shown. */
class StandInAd(
    val cpmPrice: Double,
    val title: String? = null,
    val description: String? = null,
    val sponsoredText: String? = null,
    val ctaText: String? = null,
    val hasVideo: Boolean = false,
    val showError: AdError? = null
)

interface SdkInitListener {
    fun onInitSuccess()
    fun onInitError()
}

class AdError(val errorCode: Int, val errorMessage: String)

object MobileFuse {
    /** The ads that can be filled, by placement id. */
    val ads = mutableMapOf<String, StandInAd>()
    /** Set by a test only: init then fails. */
    var failInit = false
    var isReady = false
        private set
    var privacyPreferences: MobileFusePrivacyPreferences? = null
        private set

    fun init(listener: SdkInitListener) {
        isReady = !failInit
        if (isReady) listener.onInitSuccess() else listener.onInitError()
    }

    fun setPrivacyPreferences(preferences: MobileFusePrivacyPreferences) {
        privacyPreferences = preferences
    }

    fun reset() {
        ads.clear()
        failInit = false
        isReady = false
        privacyPreferences = null
        MobileFuseSettings.testMode = false
    }
}

object MobileFuseSettings {
    var testMode = false
        internal set

    fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }
}

/** Loads a placement's ad: calls back onError before init, onNotFilled when the map holds none. */
private fun fill(placementId: String, onError: (AdError) -> Unit, onNotFilled: () -> Unit): StandInAd? {
    val ad = MobileFuse.ads[placementId]
    when {
        !MobileFuse.isReady -> onError(AdError(1, "MobileFuse SDK is not initialized"))
        ad == null -> onNotFilled()
        else -> return ad
    }
    return null
}

class MobileFuseBannerAd(context: Context, private val placementId: String, val adSize: AdSize) : FrameLayout(context) {
    enum class AdSize { BANNER_300x50, BANNER_320x50, BANNER_300x250, BANNER_728x90, BANNER_ADAPTIVE }

    interface Listener {
        fun onAdLoaded()
        fun onAdNotFilled()
        fun onAdRendered()
        fun onAdExpired()
        fun onAdExpanded()
        fun onAdCollapsed()
        fun onAdClicked()
        fun onAdError(adError: AdError)
    }

    var isAutorefreshEnabled = true
    var winningBidInfo: StandInAd? = null
        private set
    private var listener: Listener? = null

    init {
        setOnClickListener { listener?.onAdClicked() }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun loadAd() {
        winningBidInfo = fill(placementId, { listener?.onAdError(it) }) { listener?.onAdNotFilled() } ?: return
        listener?.onAdLoaded()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (winningBidInfo != null) listener?.onAdRendered()
    }

    fun destroy() {
        listener = null
    }
}

class MobileFuseNativeAd(private val context: Context, private val placementId: String) {
    interface Listener {
        fun onAdLoaded()
        fun onAdNotFilled()
        fun onAdRendered()
        fun onAdExpired()
        fun onAdClicked()
        fun onAdError(error: AdError)
    }

    var winningBidInfo: StandInAd? = null
        private set
    private var listener: Listener? = null
    private var mainContentView: View? = null
    private var clickableViews = emptyList<View>()

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun loadAd() {
        winningBidInfo = fill(placementId, { listener?.onAdError(it) }) { listener?.onAdNotFilled() } ?: return
        mainContentView = View(context)
        listener?.onAdLoaded()
    }

    fun getTitle(defaultValue: String) = winningBidInfo?.title ?: defaultValue
    fun getDescriptionText(defaultValue: String) = winningBidInfo?.description ?: defaultValue
    fun getSponsoredText(defaultValue: String) = winningBidInfo?.sponsoredText ?: defaultValue
    fun getCtaButtonText(defaultValue: String) = winningBidInfo?.ctaText ?: defaultValue
    fun getMainContentView() = mainContentView
    fun hasMainVideo() = winningBidInfo?.hasVideo == true

    fun registerViewForInteraction(container: ViewGroup, clickableViews: List<View>) {
        winningBidInfo?.showError?.let { listener?.onAdError(it); return }
        this.clickableViews = clickableViews
        clickableViews.forEach { it.setOnClickListener { listener?.onAdClicked() } }
        listener?.onAdRendered()
    }

    fun unregisterViews() {
        clickableViews.forEach { it.setOnClickListener(null) }
        clickableViews = emptyList()
    }
}

class MobileFuseInterstitialAd(context: Context, private val placementId: String) {
    interface Listener {
        fun onAdLoaded()
        fun onAdNotFilled()
        fun onAdRendered()
        fun onAdExpired()
        fun onAdClicked()
        fun onAdError(error: AdError?)
        fun onAdClosed()
    }

    var winningBidInfo: StandInAd? = null
        private set
    var isLoaded = false
        private set
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun loadAd() {
        winningBidInfo = fill(placementId, { listener?.onAdError(it) }) { listener?.onAdNotFilled() } ?: return
        isLoaded = true
        listener?.onAdLoaded()
    }

    /** There is no screen here: the ad is closed as soon as it is shown. */
    fun showAd() {
        winningBidInfo?.showError?.let { listener?.onAdError(it); return }
        isLoaded = false
        listener?.onAdRendered()
        listener?.onAdClosed()
    }
}
