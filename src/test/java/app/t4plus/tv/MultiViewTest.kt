/*
 * Exercises the bridge's multi-view slots. Two extra players are opened at slots 1 and 2, then
 * placed by rect, muted and stopped, and they are paused and resumed with the activity lifecycle.
 * Slots outside the accepted range must add nothing.
 */
package app.t4plus.tv

import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultiViewTest {
  @Test fun slotsPlayBesideEachOtherUnderThePage() {
    val app = App()
    fun views() = (0 until app.root.childCount).map { app.root.getChildAt(it) }
    assertEquals(4, app.bridge.mvMax())
    app.bridge.mvOpen(1, "${App.server}/av.mkv")
    app.bridge.mvOpen(2, "${App.server}/av.mkv")
    app.bridge.mvSetRect(1, 480, 270, 960, 540)
    app.runUntil { "playing" in app.types(1) && "playing" in app.types(2) }
    // Slot views are inserted between the main player and the page, with slot 2's view ending up
    // before slot 1's, and the WebView stays last.
    val (main, two, one, web) = views()
    assertEquals(app.web, web)
    // A rect of 480,270,960,540 becomes a quarter-width margin and a half-width view, so rect
    // values are read against a 1920-wide page scaled to the root.
    assertEquals(listOf(app.root.width / 4, app.root.width / 2), (one.layoutParams as FrameLayout.LayoutParams).let { listOf(it.leftMargin, it.width) })
    val p1 = (one as PlayerView).player!!
    val p2 = (two as PlayerView).player!!
    app.bridge.mvSetMuted(1, true)
    app.bridge.mvStop(1)
    shadowOf(Looper.getMainLooper()).idle()
    // Muting slot 1 zeroes only its player's volume, and stopping it removes its view, while slot
    // 2 keeps full volume and its media.
    assertEquals(listOf(0f, 1f), listOf(p1.volume, p2.volume))
    assertEquals(listOf(main, two, web), views())
    assertEquals("av.mkv", p2.currentMediaItem!!.localConfiguration!!.uri.lastPathSegment)
    app.bridge.mvOpen(0, "${App.server}/av.mkv")
    // Slots 0 and 4 must add no view and must not load anything into the main player.
    app.bridge.mvOpen(4, "${App.server}/av.mkv")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(3, app.root.childCount)
    assertNull((main as PlayerView).player!!.currentMediaItem)
    // Stopping the activity clears playWhenReady on slot players, and starting it sets it again.
    app.controller.pause().stop()
    assertFalse(p2.playWhenReady)
    app.controller.start()
    assertTrue(p2.playWhenReady)
  }
}
