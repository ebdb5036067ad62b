/*
 * Tests the main player at root index 0 through the bridge. It covers opening at a start position,
 * live streams, network errors, pause, seek, mute, stop, view placement, aspect modes and the
 * lifecycle. Most tests open the local av.mkv and wait for STATE_READY. They then idle 300 ms so
 * that a periodic update has run before positions and durations are read from playerTime's JSON.
 */
package app.t4plus.tv

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
  private val app = App()
  private val view = app.root.getChildAt(0) as PlayerView
  private val player = view.player as ExoPlayer

  /**
   * getLong throws if playerTime's JSON lacks the key, so a missing field fails the test.
   */
  private fun time(key: String) = JSONObject(app.bridge.playerTime()).getLong(key)

  /** Opens the test stream paused: the audio sink here plays as fast as it is fed. */
  private fun open(isLive: Boolean, startMs: Long) {
    app.bridge.playerOpen("${App.server}/av.mkv", isLive, startMs)
    app.bridge.playerPause()
    app.runUntil { player.playbackState == Player.STATE_READY }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // a tick
  }

  @Test fun opensFromStartAndPlaysToTheEnd() {
    open(false, 500)
    assertEquals(View.VISIBLE, view.visibility)
    // Opening at 500 ms must put the position there before playback; the test stream is 2000 ms
    // long.
    assertEquals(listOf(500L, 2000L), listOf(time("position"), time("duration")))
    app.bridge.playerResume()
    app.runUntil { time("position") > 500 }
    app.runUntil { "ended" in app.types() }
    // The page must first get loading and then playing.
    assertEquals(listOf("loading", "playing"), app.types().take(2))
  }

  @Test fun liveStreamHasNoDurationAndNoSeek() {
    open(true, 0)
    // A live open reports a duration of 0 and ignores seeks, so the position stays at 0.
    assertEquals(0L, time("duration"))
    app.bridge.playerSeek(1500)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(0L, player.currentPosition)
  }

  @Test fun streamThatCannotBeOpenedGivesError() {
    // Binding port 0 and then closing the socket yields a port with nothing listening, so the
    // connection is refused.
    val port = ServerSocket(0).use { it.localPort }
    app.bridge.playerOpen("http://127.0.0.1:$port/none.mkv", false, 0)
    app.runUntil { "error" in app.types() }
    // The page message ends with the media3 error code name in parentheses.
    assertEquals("Yayın açılamadı (ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)", app.messages().last().getString("message"))
  }

  @Test fun controlsChangeTheMainPlayer() {
    open(false, 0)
    app.bridge.playerResume()
    app.bridge.playerPause()
    app.runUntil { "paused" in app.types() }
    // Resuming and then pausing must leave playing followed by paused as the two latest events.
    assertEquals(listOf("playing", "paused"), app.types().takeLast(2))
    app.bridge.playerSeek(1500)
    app.bridge.playerSetMuted(true)
    // The wait lets the seek and the mute take effect on the player before moving on.
    app.runUntil { player.currentPosition == 1500L && player.volume == 0f }
    app.bridge.playerStop()
    app.runUntil { player.currentMediaItem == null }
    // Stopping clears the media item and hides the view without removing it.
    assertEquals(View.INVISIBLE, view.visibility)
  }

  @Test fun rectAndAspectPlaceTheView() {
    app.bridge.playerSetRect(480, 270, 960, 540)
    app.runUntil { (view.layoutParams as FrameLayout.LayoutParams).leftMargin > 0 }
    val lp = view.layoutParams as FrameLayout.LayoutParams
    // The rect is scaled the same way as multi-view slots: 480 of a 1920-wide page is a quarter of
    // the root width.
    assertEquals(listOf(app.root.width / 4, app.root.width / 2), listOf(lp.leftMargin, lp.width))
    // Width and height of -1 restore a full-size MATCH_PARENT layout.
    app.bridge.playerSetRect(0, 0, -1, -1)
    app.runUntil { view.layoutParams.width == FrameLayout.LayoutParams.MATCH_PARENT }
    // Page aspect names map to resize modes: fill to zoom, stretch to fill, fit to fit.
    for ((a, mode) in listOf("fill" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        "stretch" to AspectRatioFrameLayout.RESIZE_MODE_FILL, "fit" to AspectRatioFrameLayout.RESIZE_MODE_FIT)) {
      app.bridge.playerSetAspect(a)
      app.runUntil { view.resizeMode == mode }
    }
  }

  @Test fun lifecyclePausesResumesAndReleases() {
    open(false, 0)
    app.bridge.playerResume()
    app.runUntil { player.playWhenReady }
    app.controller.pause().stop()
    assertFalse(player.playWhenReady)
    app.controller.start()
    assertTrue(player.playWhenReady)
    // Destroying the activity must release the player and destroy the WebView.
    app.controller.pause().stop().destroy()
    assertTrue(player.isReleased)
    assertTrue(shadowOf(app.web).wasDestroyCalled())
  }
}
