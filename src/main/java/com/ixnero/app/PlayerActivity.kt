/*
 * Plays one stream link in a Media3 ExoPlayer view, with controls for quality caps, resize modes,
 * rotation to fullscreen and a floating picture-in-picture window. The intent's url extra is split
 * on "|" into the media URL plus header pairs. startPlayer builds a fresh player from those, the
 * current user-agent index and the quality mode, and every automatic retry or retry-button tap
 * goes back through it. Player callbacks drive the status line, count rebuffers for a one-time
 * automatic drop to the lowest quality, and after repeated errors record the URL in a
 * shared-preferences set, which a later READY removes it from.
 */
package com.ixnero.app

import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.ArrayDeque

class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var status: TextView
    private lateinit var btnQuality: TextView
    private lateinit var btnRetry: TextView
    private lateinit var btnResize: TextView
    private lateinit var btnPip: TextView
    private lateinit var btnRotate: TextView
    private lateinit var topBar: LinearLayout
    private lateinit var bottomBar: LinearLayout

    /**
     * Null until startPlayer runs; each startPlayer releases the previous instance before
     * replacing it, and onDestroy releases and clears it.
     */
    private var player: ExoPlayer? = null
    /**
     * Replaced on every startPlayer; applyQuality does nothing while it is null.
     */
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Main-looper handler, so delayed retries call startPlayer on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    private var url = ""
    /**
     * Set from a User-Agent pair in the link; when non-null it is used on every start, so
     * advancing uaIndex has no effect on requests.
     */
    private var customUA: String? = null
    private var extraHeaders = HashMap<String, String>()
    /**
     * Wraps modulo userAgents.size and advances on each automatic retry and each retry-button tap.
     */
    private var uaIndex = 0
    /**
     * Automatic retries since the last READY, capped at 3; reset by READY and by the retry button.
     */
    private var retryCount = 0

    // 0 = auto (unlimited), 1 = <=480p, 2 = force lowest
    private var qMode = 0
    /**
     * Set when onRebuffer forces the lowest quality, so that happens at most once until a
     * quality-button tap clears it.
     */
    private var autoDowngraded = false

    private var fullscreen = false
    // 0 fit, 1 fill(crop), 2 stretch
    private var resizeMode = 0

    /**
     * Previous playback state, so BUFFERING counts as a rebuffer only when it follows READY, not
     * during the initial load.
     */
    private var lastState = Player.STATE_IDLE
    /**
     * Wall-clock times in ms of recent rebuffers, oldest first.
     */
    private val rebufferTimes = ArrayDeque<Long>()

    /**
     * Rotation order for requests without a custom User-Agent: with three entries the index runs
     * 0, 1, 2, 0.
     */
    private val userAgents = listOf(
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36",
        "VLC/3.0.20 LibVLC/3.0.20",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Without a url extra the activity finishes at once and nothing below is set up.
        val rawUrl = intent.getStringExtra("url") ?: run { finish(); return }
        val name = intent.getStringExtra("name") ?: ""
        findViewById<TextView>(R.id.chName).text = name
        findViewById<TextView>(R.id.btnClose).setOnClickListener { finish() }

        playerView = findViewById(R.id.playerView)
        status = findViewById(R.id.pStatus)
        btnQuality = findViewById(R.id.btnQuality)
        btnRetry = findViewById(R.id.btnRetry)
        btnResize = findViewById(R.id.btnResize)
        btnPip = findViewById(R.id.btnPip)
        btnRotate = findViewById(R.id.btnRotate)
        topBar = findViewById(R.id.topBar)
        bottomBar = findViewById(R.id.bottomBar)

        // In fullscreen, keep the top bar in sync with the native controller's visibility.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { v ->
            if (fullscreen) topBar.visibility = v
        })

        // Only the button label is updated here; the track selector receives the saved mode when
        // startPlayer calls applyQuality.
        qMode = getSharedPreferences("app", MODE_PRIVATE).getInt("qmode", 0)
        updateQualityBtn()

        val parts = rawUrl.split("|")
        url = parts[0]
        for (i in 1 until parts.size) {
            val kv = parts[i].split("=", limit = 2)
            if (kv.size == 2) {
                if (kv[0].equals("User-Agent", true)) customUA = kv[1] else extraHeaders[kv[0]] = kv[1]
            }
        }

        btnQuality.setOnClickListener {
            // Cycles 0, 1, 2, 0. Clearing autoDowngraded re-arms the automatic downgrade; the new
            // mode is saved, then applied to the running player.
            qMode = (qMode + 1) % 3
            autoDowngraded = false
            getSharedPreferences("app", MODE_PRIVATE).edit().putInt("qmode", qMode).apply()
            applyQuality()
            updateQualityBtn()
        }
        btnRetry.setOnClickListener {
            // Resets the retry budget and moves to the next user agent before rebuilding the
            // player.
            retryCount = 0
            uaIndex = (uaIndex + 1) % userAgents.size
            startPlayer()
        }
        btnResize.setOnClickListener { cycleResize() }
        btnPip.setOnClickListener { enterPip() }
        btnRotate.setOnClickListener { toggleFullscreen() }

        // Spread fingers → zoom (crop), pinch in → fit
        val scale = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleEnd(d: ScaleGestureDetector) {
                // The 1.05 and 0.95 thresholds leave a dead band so a slight pinch changes
                // nothing; gestures reach only zoom and fit, and stretch is available only through
                // the button.
                if (d.scaleFactor > 1.05f) setResize(1) else if (d.scaleFactor < 0.95f) setResize(0)
            }
        })
        val tap = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (playerView.isControllerFullyVisible) playerView.hideController()
                else playerView.showController()
                return true
            }
        })
        // Both detectors see every event, and returning true consumes all touches, so PlayerView's
        // own touch handling is skipped and taps toggle the controller through the tap detector
        // instead.
        playerView.setOnTouchListener { _, ev -> scale.onTouchEvent(ev); tap.onTouchEvent(ev); true }

        startPlayer()
    }

    private fun updateQualityBtn() {
        btnQuality.text = when (qMode) {
            1 -> "কোয়ালিটি: ≤480p"
            2 -> "কোয়ালিটি: সর্বনিম্ন"
            else -> "কোয়ালিটি: অটো"
        }
        val on = qMode != 0
        btnQuality.setTextColor(Color.parseColor(if (on) "#06281A" else "#F2F2F2"))
        btnQuality.setBackgroundResource(if (on) R.drawable.chip_bg_on else R.drawable.chip_bg)
    }

    private fun applyQuality() {
        val ts = trackSelector ?: return
        // Size limits and forced lowest bitrate are cleared first, so switching back to mode 0,
        // which adds nothing, lifts those caps.
        val b = ts.buildUponParameters()
            .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
            .setForceLowestBitrate(false)
        when (qMode) {
            // Mode 1 caps video at 854x480 and 1.2 Mbit/s; mode 2 additionally forces the lowest
            // bitrate and caps at 640x360 and 700 kbit/s.
            1 -> { b.setMaxVideoSize(854, 480); b.setMaxVideoBitrate(1_200_000) }
            2 -> { b.setForceLowestBitrate(true); b.setMaxVideoSize(640, 360); b.setMaxVideoBitrate(700_000) }
        }
        // Setting parameters on the player's own selector takes effect on the running player
        // without rebuilding it.
        ts.setParameters(b.build())
    }

    private fun setResize(mode: Int) {
        // Kept in step with playerView so cycleResize can advance from it: 0 goes to 1, 1 to 2, 2
        // back to 0.
        resizeMode = mode
        playerView.resizeMode = when (mode) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM      // fill & crop
            2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL      // stretch
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT    // fit
        }
        btnResize.text = when (mode) { 1 -> "⛶ জুম"; 2 -> "⛶ স্ট্রেচ"; else -> "⛶ ফিট" }
    }

    private fun cycleResize() = setResize((resizeMode + 1) % 3)

    private fun toggleFullscreen() {
        fullscreen = !fullscreen
        val ctrl = WindowCompat.getInsetsController(window, window.decorView)
        if (fullscreen) {
            // Rotate to landscape and hide the system bars
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            status.visibility = View.GONE
            bottomBar.visibility = View.GONE
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
            // With this behavior a swipe shows the bars temporarily and they hide again.
            ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            setResize(0) // ফিট (fit) — full video, no crop
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Set explicitly because in fullscreen the controller listener may have left it
            // hidden.
            topBar.visibility = View.VISIBLE
            status.visibility = View.VISIBLE
            bottomBar.visibility = View.VISIBLE
            ctrl.show(WindowInsetsCompat.Type.systemBars())
            setResize(0)
        }
    }

    private fun startPlayer() {
        // The old instance is released before a new one is built, so only one player is active at
        // a time.
        player?.release()
        status.text = "স্ট্রিম লোড হচ্ছে..."
        // Reset so the new player's first BUFFERING is not counted as a rebuffer.
        lastState = Player.STATE_IDLE

        val ua = customUA ?: userAgents[uaIndex]
        // Connect and read time out after 15 s; cross-protocol redirects let http and https
        // redirect to each other.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(ua)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(15000)
            .setKeepPostFor302Redirects(true)
        // Headers parsed from the link are sent with every request.
        if (extraHeaders.isNotEmpty()) http.setDefaultRequestProperties(extraHeaders)

        val extractors = DefaultExtractorsFactory()
            .setTsExtractorFlags(
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
            )
            .setConstantBitrateSeekingEnabled(true)

        // Decoder fallback lets ExoPlayer try another decoder when one fails to initialise;
        // extension renderers are preferred over platform ones when present.
        val renderers = DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        // Deep forward buffer for live streams.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(90_000, 300_000, 3_000, 12_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Stored so applyQuality reaches it; it is called right after build, so the saved mode
        // applies before prepare.
        val ts = DefaultTrackSelector(this).also { trackSelector = it }
        val p = ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, http), extractors))
            .setLoadControl(loadControl)
            .setTrackSelector(ts)
            .build()
        player = p
        applyQuality()

        // Passing true hands audio focus to the player; becoming noisy pauses playback when
        // headphones are unplugged.
        p.setAudioAttributes(AudioAttributes.DEFAULT, true)
        p.setHandleAudioBecomingNoisy(true)
        p.volume = 1f
        playerView.player = p

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> {
                        status.text = "বাফার হচ্ছে..."
                        if (lastState == Player.STATE_READY) onRebuffer()
                    }
                    // READY clears the retry budget and removes the URL from the unplayable set,
                    // so a link that recovers is no longer recorded there.
                    Player.STATE_READY -> { retryCount = 0; setPlayDead(false); showPlaying() }
                    Player.STATE_ENDED -> status.text = "স্ট্রিম শেষ"
                }
                // Stored after handling so the next callback compares against this state.
                lastState = state
            }

            // Resolution can change after READY, so the status is refreshed to show the new
            // height.
            override fun onVideoSizeChanged(videoSize: VideoSize) { showPlaying() }

            override fun onPlayerError(error: PlaybackException) {
                // Example: three errors in a row show 1/3, 2/3 and 3/3, each restarting after 1.5
                // s; a fourth error before any READY reaches the else branch.
                if (retryCount < 3) {
                    retryCount++
                    uaIndex = (uaIndex + 1) % userAgents.size
                    status.text = "সমস্যা হয়েছে — আবার চেষ্টা করছি ($retryCount/3)..."
                    // Each retry waits 1.5 s and uses the next user agent. The finishing and
                    // destroyed checks keep a pending retry from rebuilding the player after the
                    // activity closes or is recreated. A User-Agent given in the link overrides the
                    // rotation.
                    ui.postDelayed({ if (!isFinishing && !isDestroyed) startPlayer() }, 1500)
                } else {
                    // Only after all 3 in-session retries fail is the URL flagged as
                    // unplayable; plain network failures are never flagged.
                    if (error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED &&
                        error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
                        setPlayDead(true)
                    }
                    // Message chosen by error code; unlisted codes show the code name.
                    status.text = when (error.errorCode) {
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                            "❌ নেটওয়ার্ক সমস্যা — 'আবার চালান' চাপুন"
                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                            "❌ লিংকটি মরা বা সার্ভার ব্লক করেছে — এই চ্যানেলের লিংক বদলাতে হবে"
                        PlaybackException.ERROR_CODE_DECODING_FAILED ->
                            "❌ এই ফোনে এই ভিডিও ফরম্যাট চলে না"
                        else -> "❌ চ্যানেলটি চলছে না (${error.errorCodeName})"
                    }
                }
            }
        })

        // Stay 15s behind the live edge for smoother buffered playback.
        p.setMediaItem(MediaItem.Builder()
            .setUri(url)
            .setLiveConfiguration(MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(15_000).build())
            .build())
        // Set before prepare so playback starts as soon as enough is buffered.
        p.playWhenReady = true
        p.prepare()
    }

    private fun onRebuffer() {
        val now = System.currentTimeMillis()
        rebufferTimes.addLast(now)
        // Example: rebuffers at 0, 50 and 130 s drop the 0 s entry (130 s old), leaving two and no
        // downgrade; rebuffers at 0, 50 and 100 s leave three and trigger it.
        while (rebufferTimes.isNotEmpty() && now - rebufferTimes.first > 120_000) rebufferTimes.removeFirst()
        // 3+ freezes inside two minutes means the network can't sustain the current
        // quality — drop to the lowest rendition automatically (user can always switch back).
        if (rebufferTimes.size >= 3 && qMode != 2 && !autoDowngraded) {
            autoDowngraded = true
            // Not written to preferences, so the next launch reads the user's saved mode again.
            qMode = 2
            applyQuality()
            updateQualityBtn()
            status.text = "⚠️ নেট স্লো — অটো সর্বনিম্ন কোয়ালিটি চালু করা হলো"
            // Cleared so later rebuffers start a fresh count.
            rebufferTimes.clear()
        }
    }

    private fun showPlaying() {
        // Height is 0 while no video size is known, and the status then omits the resolution.
        val h = player?.videoSize?.height ?: 0
        val q = when (qMode) { 1 -> "≤480p"; 2 -> "সর্বনিম্ন"; else -> "অটো" }
        status.text = if (h > 0) "▶ চলছে — ${h}p (কোয়ালিটি: $q)" else "▶ চলছে"
    }

    /**
     * Needs API 26; the window ratio is fixed at 16:9 whatever the video's shape, and any
     * exception from entering picture-in-picture is reported in the status line.
     */
    private fun enterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                playerView.hideController()
                enterPictureInPictureMode(
                    PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
                )
            } catch (e: Exception) {
                status.text = "এই ফোনে ফ্লোটিং প্লেয়ার সাপোর্ট নেই"
            }
        } else {
            status.text = "ফ্লোটিং প্লেয়ারের জন্য Android 8+ লাগবে"
        }
    }

    /** Before Android N there is no floating-window state to check, so this is false there. */
    private fun inPip() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode

    /**
     * Called when the user leaves through Home; switches to the floating window only if media is
     * playing and it is not already floating.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (player?.isPlaying == true && !inPip()) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPip, newConfig)
        // The controller is turned off while floating and back on when returning.
        playerView.useController = !isInPip
        if (isInPip) {
            topBar.visibility = View.GONE; status.visibility = View.GONE; bottomBar.visibility = View.GONE
        } else {
            topBar.visibility = View.VISIBLE
            // Status and bottom bar come back only outside fullscreen, matching the layout
            // toggleFullscreen set.
            if (!fullscreen) { status.visibility = View.VISIBLE; bottomBar.visibility = View.VISIBLE }
        }
    }

    override fun onStop() {
        super.onStop()
        // Keep playing in the floating window; otherwise pause
        if (!inPip()) {
            // Pauses rather than releases, so the same player remains available when the activity
            // returns.
            player?.pause()
        }
    }

    /** Adds or removes the current URL in the stored set of URLs this player couldn't play. */
    private fun setPlayDead(dead: Boolean) {
        try {
            val p = getSharedPreferences("app", Context.MODE_PRIVATE)
            // Copied into a new set because the set returned by getStringSet must not be modified
            // in place.
            val s = HashSet(p.getStringSet("playdead", emptySet()) ?: emptySet())
            // False when adding a URL already present or removing one absent, in which case
            // nothing is written.
            val changed = if (dead) s.add(url) else s.remove(url)
            // Cap the set: once it passes 800 entries, trim it down to 600.
            if (s.size > 800) {
                // HashSet order is arbitrary, so trimming drops arbitrary entries, not the oldest;
                // 801 entries lose 201.
                val it = s.iterator(); var n = s.size
                while (it.hasNext() && n > 600) { it.next(); it.remove(); n-- }
            }
            if (changed) p.edit().putStringSet("playdead", s).apply()
        } catch (e: Exception) { }
    }

    /**
     * Releasing here also covers any retry posted to ui, since that callback checks isDestroyed
     * before rebuilding.
     */
    override fun onDestroy() { super.onDestroy(); player?.release(); player = null }
}
