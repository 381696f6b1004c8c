// Stand-in for the StartApp ad SDK's banner (see StartAppAd.kt): a plain grey strip once loaded.
package com.startapp.sdk.ads.banner

import android.app.Activity
import android.graphics.Color
import android.view.View

class Banner(act: Activity) : View(act) {
    /**
     * Only paints the view grey and sets a 50 dp minimum height, while the SDK's banner fetches
     * and shows an ad.
     */
    fun loadAd() {
        setBackgroundColor(Color.GRAY)
        minimumHeight = (50 * resources.displayMetrics.density).toInt()
    }
}
