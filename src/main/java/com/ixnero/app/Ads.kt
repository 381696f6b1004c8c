package com.ixnero.app

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

/**
 * أدوات ربح خفيفة: Banner + Interstitial عبر StartApp.
 */
object Ads {
    const val STARTAPP_APP_ID = "YOUR_STARTAPP_APP_ID"

    // إظهار البيني كل N نقرات
    const val INTERSTITIAL_EVERY = 4
    private var clickCount = 0
    private var appOpenShown = false

    fun init(ctx: Context) {
        StartAppSDK.init(ctx, STARTAPP_APP_ID, false)
        StartAppAd.disableSplash() // إيقاف شاشة Splash الخاصة بالـ SDK
        loadInterstitial(ctx)
    }

    /** أضف شريطاً إعلانياً في الأسفل. */
    fun attachBanner(act: Activity, container: LinearLayout) {
        val banner = Banner(act)
        // Clearing first keeps repeated calls from stacking banners.
        container.removeAllViews()
        container.addView(banner)
        banner.loadAd()
    }

    // ---- Interstitial (يظهر كل N نقرات) ----
    private var interstitial: StartAppAd? = null
    private var interstitialReady = false
    private var interstitialLoading = false

    private fun loadInterstitial(ctx: Context) {
        // One load at a time, so a later load's failure cannot discard an ad that has arrived.
        if (interstitialLoading) return
        interstitialLoading = true
        val ad = StartAppAd(ctx)
        // Stays false until the new ad arrives.
        interstitialReady = false
        ad.loadAd(object : AdEventListener {
            override fun onReceiveAd(a: Ad)          { interstitialLoading = false; interstitial = ad; interstitialReady = true }
            override fun onFailedToReceiveAd(a: Ad?) { interstitialLoading = false; interstitial = null; interstitialReady = false }
        })
    }

    /**
     * نفّذ الإجراء بعد (إن وُجد إعلان جاهز وكان الوقت مناسباً) أو فوراً.
     * دائماً يُنفَّذ الإجراء — ولا يُعلّق التطبيق إذا فشل عرض الإعلان.
     */
    fun maybeShowInterstitial(act: Activity, after: () -> Unit) {
        clickCount++
        val ad = interstitial
        // With N=4, clicks 4, 8 and 12 qualify; if the ad is not ready then, the wait is until the
        // next multiple.
        val show = (clickCount % INTERSTITIAL_EVERY == 0) && ad != null && interstitialReady
        if (show) {
            var done = false
            // Guard so after() and the reload run once, even if several callbacks or the !ok path
            // all fire.
            fun next() { if (!done) { done = true; interstitial = null; interstitialReady = false; loadInterstitial(act); after() } }
            val ok = ad.showAd(object : AdDisplayListener {
                override fun adHidden(a: Ad?)      { next() }
                override fun adDisplayed(a: Ad?)   { }
                override fun adClicked(a: Ad?)     { }
                override fun adNotDisplayed(a: Ad?){ next() }
            })
            // showAd returned false, so no callback may come; continue directly.
            if (!ok) next()
        } else {
            // A failed load leaves it null, so request another here, unless one is still loading.
            if (ad == null) loadInterstitial(act)
            after()
        }
    }

    /** إعلان عند الفتح، مرة لكل تشغيل. */
    fun showAppOpen(act: Activity) {
        if (appOpenShown) return
        // Set before loading, so a failed load is not retried this run.
        appOpenShown = true
        val ad = StartAppAd(act)
        ad.loadAd(object : AdEventListener {
            override fun onReceiveAd(a: Ad) { ad.showAd() }
            override fun onFailedToReceiveAd(a: Ad?) {}
        })
    }
}
