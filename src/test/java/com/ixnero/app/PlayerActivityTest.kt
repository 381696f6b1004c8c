/*
 * Robolectric tests of PlayerActivity against a local HTTP server that records every request's
 * headers. Each test opens the activity with a "url" extra. It then drives the main looper until
 * the status text, the player or the preferences reach the expected state. The shared "app"
 * preferences carry state between activities: the dead-link set "playdead" and the saved quality
 * "qmode".
 */
package com.ixnero.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /**
     * The server's thread adds to this list and the test thread reads it, hence a copy-on-write
     * list; it holds one entry per request, in arrival order.
     */
    private val requests = CopyOnWriteArrayList<Headers>()
    private lateinit var server: HttpServer
    private lateinit var stream: String
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Serves a minute of mu-law WAV at /a.wav, and 404 for any other path. Robolectric has no decoder
     * for it, so the player plays it on its own clock, which the tests' looper time drives.
     */
    @Before
    fun serve() {
        // The sizes follow the WAV layout: 44 header bytes, then n = 240000 one-byte samples,
        // which is 60 seconds at 4000 per second. The RIFF size 36 + n is the file length minus
        // its first 8 bytes.
        val n = 4000 * 60
        val wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(7).putShort(1).putInt(4000).putInt(4000)
            .putShort(1).putShort(8).put("data".toByteArray()).putInt(n).array()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            requests.add(ex.requestHeaders)
            // A length of -1 sends the 404 with no body.
            if (ex.requestURI.path == "/a.wav") { ex.sendResponseHeaders(200, wav.size.toLong()); ex.responseBody.write(wav) }
            else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.start()
        stream = "http://127.0.0.1:${server.address.port}/a.wav"
    }

    @After
    fun stop() = server.stop(0)

    private fun open(url: String?): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, Intent().putExtra("url", url).putExtra("name", "Channel 1")).setup()

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PlayerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun PlayerActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun PlayerActivity.playerView() = findViewById<PlayerView>(R.id.playerView)
    private fun PlayerActivity.player() = playerView().player as ExoPlayer
    private fun PlayerActivity.selector() = (player().trackSelector as DefaultTrackSelector).parameters
    private fun userAgents() = requests.map { it.getFirst("User-Agent") }

    /** Runs the main looper 100 ms at a time, up to a minute of its clock, until [done]. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // 600 steps of 100 ms make up the minute. The short real sleep gives the server and the
        // player's loader threads time to progress between steps.
        repeat(600) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        fail("no $what")
    }

    @Test
    fun showsNameAndStatusAndCloses() {
        // Only the state right after setup is checked, when the status shows one of the two early
        // texts, so the outcome of the connection does not matter.
        val act = open("http://127.0.0.1:1/live.m3u8").get()
        assertEquals("Channel 1", act.text(R.id.chName))
        assertTrue(act.text(R.id.pStatus) in listOf("স্ট্রিম লোড হচ্ছে...", "বাফার হচ্ছে..."))
        act.click(R.id.btnClose)
        assertTrue(act.isFinishing)

        // Without an address the activity finishes straight away.
        assertTrue(open(null).get().isFinishing)
    }

    @Test
    fun playsWithTheLinksUserAgentAndHeadersAndLeavesPlaydead() {
        val others = (1..900).map { "x$it" }
        prefs.edit().putStringSet("playdead", (others + stream).toSet()).commit()
        // The pieces after the address show the parsing rules. A lowercase key still sets
        // User-Agent, a value keeps everything after its first '=', and a piece with no '=' adds
        // no header.
        val act = open("$stream|user-agent=UA-1|Referer=r?a=b|junk").get()
        waitFor("playing") { act.text(R.id.pStatus) == "▶ চলছে" }
        assertTrue(requests.all { it.getFirst("User-Agent") == "UA-1" && it.getFirst("Referer") == "r?a=b" && !it.containsKey("junk") })
        // Leaving the set leaves 900 entries, over 800: it is trimmed to 600.
        val dead = prefs.getStringSet("playdead", null)!!
        assertFalse(stream in dead)
        assertEquals(600, dead.size)
    }

    @Test
    fun qualityCyclesIsSavedAndReadBack() {
        val act = open(stream).get()
        assertEquals("কোয়ালিটি: অটো", act.text(R.id.btnQuality))
        // Each click moves one step: auto, then at most 480p, then lowest, then back to auto.
        act.click(R.id.btnQuality)
        assertEquals("কোয়ালিটি: ≤480p", act.text(R.id.btnQuality))
        assertEquals(480, act.selector().maxVideoHeight)
        // A capped mode gives the button a dark text colour; auto returns it to the light one
        // checked below.
        assertEquals(Color.parseColor("#06281A"), act.findViewById<TextView>(R.id.btnQuality).currentTextColor)
        act.click(R.id.btnQuality)
        assertEquals("কোয়ালিটি: সর্বনিম্ন", act.text(R.id.btnQuality))
        assertTrue(act.selector().forceLowestBitrate)
        // The mode is saved as its index, which is 2 for lowest.
        assertEquals(2, prefs.getInt("qmode", 0))

        // A new activity reads the saved mode back and applies it to the track selector.
        val again = open(stream).get()
        assertEquals("কোয়ালিটি: সর্বনিম্ন", again.text(R.id.btnQuality))
        assertTrue(again.selector().forceLowestBitrate)
        again.click(R.id.btnQuality)
        assertEquals("কোয়ালিটি: অটো", again.text(R.id.btnQuality))
        // Auto lifts the height cap to Int.MAX_VALUE and clears the lowest-bitrate flag.
        assertEquals(Int.MAX_VALUE, again.selector().maxVideoHeight)
        assertFalse(again.selector().forceLowestBitrate)
        assertEquals(Color.parseColor("#F2F2F2"), again.findViewById<TextView>(R.id.btnQuality).currentTextColor)
        assertEquals(0, prefs.getInt("qmode", -1))
    }

    @Test
    fun retryRebuildsWithTheNextUserAgentAndCountsAgain() {
        // The path /gone gets a 404, so loading fails and the activity retries.
        val act = open(stream.replace("a.wav", "gone")).get()
        waitFor("first retry") { "(1/3)" in act.text(R.id.pStatus) }
        val first = act.player()
        val before = requests.size
        act.click(R.id.btnRetry)
        // Retry builds a new player rather than preparing the old one again.
        assertNotSame(first, act.player())
        // The retry count in the status is cleared and starts again from 0.
        assertFalse("(1/3)" in act.text(R.id.pStatus))
        waitFor("retry count from 0") { "(1/3)" in act.text(R.id.pStatus) }
        // The first error moved on to the 2nd user agent, the button to the 3rd.
        assertTrue(userAgents().drop(before).all { "Windows" in it })
    }

    @Test
    fun resizeCyclesAndPinchZoomsOrFits() {
        val act = open(stream).get()
        val view = act.playerView()
        // From the default fit, clicks go zoom, fill, fit, each with its own label.
        for ((mode, label) in listOf(AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "⛶ জুম",
                AspectRatioFrameLayout.RESIZE_MODE_FILL to "⛶ স্ট্রেচ", AspectRatioFrameLayout.RESIZE_MODE_FIT to "⛶ ফিট")) {
            act.click(R.id.btnResize)
            assertEquals(mode, view.resizeMode)
            assertEquals(label, act.text(R.id.btnResize))
        }
        // Spreading the fingers from 300 to 600 px switches to zoom; pinching back in returns to
        // fit.
        pinch(view, 300f, 400f, 600f)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        pinch(view, 600f, 500f, 300f)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.resizeMode)
    }

    /** Two fingers on a line, put down at the first distance apart, then moved to each next one. */
    private fun pinch(v: View, vararg spans: Float) {
        // Pointer ids 0 and 1. Each event places the two fingers span apart on the line y = 300,
        // centred at x = 400.
        val ids = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        fun send(action: Int, span: Float, fingers: Int = 2) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, ids,
            Array(2) { i -> MotionEvent.PointerCoords().apply { x = 400 + (i - 0.5f) * span; y = 300f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        // Pointer index 1, shifted into the action bits, so the down and up events name the second
        // finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, spans[0], 1)
        send(MotionEvent.ACTION_POINTER_DOWN or second, spans[0])
        for (span in spans.drop(1)) send(MotionEvent.ACTION_MOVE, span)
        send(MotionEvent.ACTION_POINTER_UP or second, spans.last())
    }

    @Test
    fun fullscreenGoesLandscapeWithoutBarsAndBack() {
        val act = open(stream).get()
        // The manifest must list orientation among the handled config changes, so turning to
        // landscape does not recreate this activity or its player.
        assertTrue(act.packageManager.getActivityInfo(act.componentName, 0).configChanges and ActivityInfo.CONFIG_ORIENTATION != 0)
        // This resize click first moves from fit to zoom. The checks below then show that entering
        // and leaving full screen both put fit back.
        act.click(R.id.btnResize)
        act.click(R.id.btnRotate)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.requestedOrientation)
        // Full screen requests no system bar visible; portrait requests both again.
        assertEquals(0, act.systemBarsShown())
        assertFalse(act.shown(R.id.pStatus) || act.shown(R.id.bottomBar))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, act.playerView().resizeMode)
        act.click(R.id.btnResize)
        act.click(R.id.btnRotate)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.requestedOrientation)
        assertTrue(act.shown(R.id.topBar) && act.shown(R.id.pStatus) && act.shown(R.id.bottomBar))
        assertEquals(bars, act.systemBarsShown())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, act.playerView().resizeMode)
    }

    private val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
    /**
     * Reads the types the activity asked the window to show, masked to the status and navigation
     * bars.
     */
    private fun PlayerActivity.systemBarsShown() = window.insetsController!!.requestedVisibleTypes and bars

    @Test
    fun floatingWindowHidesControlsAndKeepsPlaying() {
        // The controller is kept so the test can drive user-leaving, pause and stop itself.
        val c = open(stream)
        val act = c.get()
        waitFor("playing") { act.player().isPlaying }
        // Leaving the app while it plays enters the floating window.
        c.userLeaving()
        assertTrue(act.isInPictureInPictureMode)
        act.onPictureInPictureModeChanged(true, act.resources.configuration)
        assertFalse(act.playerView().useController)
        assertFalse(act.shown(R.id.topBar) || act.shown(R.id.pStatus) || act.shown(R.id.bottomBar))
        // Stopping while floating keeps playWhenReady, so playback goes on.
        c.pause().stop()
        assertTrue(act.player().playWhenReady)
        act.onPictureInPictureModeChanged(false, act.resources.configuration)
        assertTrue(act.playerView().useController)
        assertTrue(act.shown(R.id.topBar) && act.shown(R.id.pStatus) && act.shown(R.id.bottomBar))

        // In full screen, leaving the floating window brings back only the top bar; the status and
        // bottom bar stay hidden.
        val full = open(stream).get()
        full.click(R.id.btnRotate)
        full.click(R.id.btnPip)
        assertTrue(full.isInPictureInPictureMode)
        full.onPictureInPictureModeChanged(true, full.resources.configuration)
        full.onPictureInPictureModeChanged(false, full.resources.configuration)
        assertTrue(full.shown(R.id.topBar))
        assertFalse(full.shown(R.id.pStatus) || full.shown(R.id.bottomBar))

        // Outside the floating window, stopping the activity pauses the player.
        val plain = open(stream)
        plain.pause().stop()
        assertFalse(plain.get().player().playWhenReady)
    }

    @Test
    fun errorsRetryThreeTimesThenTellTheKind() {
        val missing = stream.replace("a.wav", "live.m3u8")
        val act = open(missing).get()
        // Each failure shows its count out of 3 in the status; after the third, the status names
        // the kind of error.
        for (n in 1..3) waitFor("retry $n") { "($n/3)" in act.text(R.id.pStatus) }
        waitFor("bad status message") { act.text(R.id.pStatus).startsWith("❌ লিংকটি মরা") }
        val kinds = listOf("Android", "VLC", "Windows")
        // Exactly three distinct user agents went out, first seen in the order Android, VLC,
        // Windows.
        assertEquals(kinds, userAgents().distinct().map { ua -> kinds.first { it in ua } })
        // A 404 puts the address into the dead set.
        assertTrue(missing in prefs.getStringSet("playdead", null)!!)

        // Binds a free port and closes it at once, so the connection is refused. That is a network
        // error, which does not mark the link dead.
        val refused = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/live"
        val act2 = open(refused).get()
        waitFor("network message") { act2.text(R.id.pStatus).startsWith("❌ নেটওয়ার্ক সমস্যা") }
        assertFalse(refused in prefs.getStringSet("playdead", null)!!)
    }

    @Test
    fun threeFreezesSwitchToLowestForThisRunOnly() {
        val act = open(stream).get()
        val p = act.player()
        waitFor("ready") { p.playbackState == Player.STATE_READY }
        // While paused, the player returns to READY after each seek instead of playing on.
        p.pause()
        // Each seek goes READY -> BUFFERING -> READY: a freeze.
        repeat(3) {
            assertEquals("কোয়ালিটি: অটো", act.text(R.id.btnQuality))
            p.seekTo(0)
            // The third seek is not awaited; the checks below must hold right after it.
            if (it < 2) waitFor("ready again") { p.playbackState == Player.STATE_READY }
        }
        assertEquals("⚠️ নেট স্লো — অটো সর্বনিম্ন কোয়ালিটি চালু করা হলো", act.text(R.id.pStatus))
        assertEquals("কোয়ালিটি: সর্বনিম্ন", act.text(R.id.btnQuality))
        assertTrue(act.selector().forceLowestBitrate)
        // The switch lasts for this run only, so no quality is saved.
        assertFalse(prefs.contains("qmode"))
    }
}
