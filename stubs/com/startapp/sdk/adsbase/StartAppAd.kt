// Stand-in for the StartApp ad SDK, which no registry serves: no network and no real ads. A load
// answers at once with the ad; a shown ad is written to the log (tag "StartAppAd"), reports that it
// was displayed and then hidden, and returns true.
package com.startapp.sdk.adsbase

import android.content.Context
import android.util.Log
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

object StartAppSDK {
    /**
     * Ignores all its arguments, whereas the SDK starts up with the given app id.
     */
    fun init(ctx: Context, appId: String, returnAds: Boolean) {}
}

open class Ad

class StartAppAd(private val ctx: Context) : Ad() {
    companion object {
        fun disableSplash() {}
    }

    /**
     * Answers at once on the caller's thread and never calls onFailedToReceiveAd. The SDK loads
     * over the network and can fail.
     */
    fun loadAd(listener: AdEventListener) = listener.onReceiveAd(this)

    fun showAd(): Boolean = showAd(null)

    fun showAd(listener: AdDisplayListener?): Boolean {
        Log.i("StartAppAd", "shown in " + ctx.javaClass.simpleName)
        listener?.adDisplayed(this)
        listener?.adHidden(this)
        return true
    }
}
