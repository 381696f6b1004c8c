/*
 * Robolectric tests of the start screen and of the ad rules in Ads, which count shown ads by the
 * log lines that the StartAppAd stub writes. Each test resets Ads' process-wide state and starts
 * the launcher activity. The tests then check the banner, the address hand-off, how often the
 * interstitial shows and that neither the app-open ad nor the banner repeats.
 */
package com.ixnero.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.startapp.sdk.ads.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Ads keeps its counts for the whole process: each test starts as a new run of the app. */
    @Before
    fun newRun() {
        // Both fields are static on the Ads object, so they are set by reflection; renaming either
        // one makes this lookup throw before every test.
        Ads::class.java.getDeclaredField("clickCount").apply { isAccessible = true }.setInt(null, 0)
        Ads::class.java.getDeclaredField("appOpenShown").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** Starts the activity that the manifest declares as the launcher, as Android does. */
    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // Going through the manifest's launcher entry also checks that MainActivity is the
        // declared launcher; the !! throws if there is none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun adsShown() = ShadowLog.getLogsForTag("StartAppAd").size

    @Test
    fun launcherOpensPlayerWithTypedAddress() {
        val act = launch()
        val adBar = act.findViewById<LinearLayout>(R.id.adBar)
        assertEquals(1, adBar.childCount)
        assertTrue(adBar.getChildAt(0) is Banner)

        act.findViewById<View>(R.id.btnLoad).performClick()
        // The field is still empty, so no activity starts.
        assertNull(shadowOf(act).nextStartedActivity)

        act.findViewById<EditText>(R.id.plUrl).setText("http://h/live.m3u8|Referer=r")
        act.findViewById<View>(R.id.btnLoad).performClick()
        val started = shadowOf(act).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals("http://h/live.m3u8|Referer=r", started.getStringExtra("url"))
    }

    @Test
    fun interstitialShowsEveryFourthClickAndActionRunsOnce() {
        val act = launch()
        var runs = 0
        // Keeps the click numbers on which the log grew. runs must equal the click number, so the
        // action ran exactly once per click, whether or not an ad showed.
        val showingClicks = (1..8).filter { click ->
            val before = adsShown()
            Ads.maybeShowInterstitial(act) { runs++ }
            assertEquals(click, runs)
            adsShown() > before
        }
        assertEquals(listOf(4, 8), showingClicks)
    }

    @Test
    fun appOpenShowsOncePerRunAndBannerDoesNotStack() {
        val act = launch()
        // A second launch in the same run adds no app-open ad.
        launch()
        assertEquals(1, adsShown())

        val adBar = act.findViewById<LinearLayout>(R.id.adBar)
        Ads.attachBanner(act, adBar)
        assertEquals(1, adBar.childCount)
    }
}
