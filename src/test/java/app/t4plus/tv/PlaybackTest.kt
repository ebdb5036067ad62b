package app.t4plus.tv

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.net.ServerSocket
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

  private fun time(key: String) = JSONObject(app.bridge.playerTime()).getLong(key)

  private fun play() {
    app.bridge.playerOpen("${App.server}/av.mkv", false, 0)
    app.runUntil { player.isPlaying }
  }

  @Test fun opensFromStartAndPlaysToTheEnd() {
    app.bridge.playerOpen("${App.server}/av.mkv", false, 500)
    app.runUntil { "playing" in app.types() }
    assertEquals(View.VISIBLE, view.visibility)
    assertEquals("loading", app.types().first())
    assertTrue(time("position") in 500..900)
    app.runUntil { time("position") > 1000 }
    assertEquals(2000L, time("duration"))
    app.runUntil { "ended" in app.types() }
  }

  @Test fun liveStreamHasNoDurationAndNoSeek() {
    app.bridge.playerOpen("${App.server}/av.mkv", true, 0)
    app.runUntil { time("position") > 0 }
    assertEquals(0L, time("duration"))
    app.bridge.playerPause()
    app.runUntil { "paused" in app.types() }
    val at = player.currentPosition
    app.bridge.playerSeek(1500)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(at, player.currentPosition)
  }

  @Test fun streamThatCannotBeOpenedGivesError() {
    val port = ServerSocket(0).use { it.localPort }
    app.bridge.playerOpen("http://127.0.0.1:$port/none.mkv", false, 0)
    app.runUntil { "error" in app.types() }
    assertEquals("Yayın açılamadı (ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)", app.messages().last().getString("message"))
  }

  @Test fun controlsChangeTheMainPlayer() {
    play()
    app.bridge.playerPause()
    app.runUntil { "paused" in app.types() }
    app.bridge.playerResume()
    app.runUntil { player.isPlaying }
    app.bridge.playerSeek(1500)
    app.bridge.playerSetMuted(true)
    app.runUntil { player.currentPosition >= 1500 && player.volume == 0f }
    app.bridge.playerStop()
    app.runUntil { player.currentMediaItem == null }
    assertEquals(View.INVISIBLE, view.visibility)
  }

  @Test fun rectAndAspectPlaceTheView() {
    app.bridge.playerSetRect(480, 270, 960, 540)
    app.runUntil { (view.layoutParams as FrameLayout.LayoutParams).leftMargin > 0 }
    val lp = view.layoutParams as FrameLayout.LayoutParams
    assertEquals(listOf(app.root.width / 4, app.root.width / 2), listOf(lp.leftMargin, lp.width))
    app.bridge.playerSetRect(0, 0, -1, -1)
    app.runUntil { view.layoutParams.width == FrameLayout.LayoutParams.MATCH_PARENT }
    for ((a, mode) in listOf("fill" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        "stretch" to AspectRatioFrameLayout.RESIZE_MODE_FILL, "fit" to AspectRatioFrameLayout.RESIZE_MODE_FIT)) {
      app.bridge.playerSetAspect(a)
      app.runUntil { view.resizeMode == mode }
    }
  }

  @Test fun lifecyclePausesResumesAndReleases() {
    play()
    app.controller.pause().stop()
    assertFalse(player.playWhenReady)
    app.controller.start()
    assertTrue(player.playWhenReady)
    app.controller.pause().stop().destroy()
    assertTrue(player.isReleased)
    assertTrue(shadowOf(app.web).wasDestroyCalled())
  }
}
