/*
 * Checks the launched layout: a PlayerView at index 0 with the WebView directly above it, the
 * bundled index.html loaded, and that page defining __t4Key for key forwarding.
 */
package app.t4plus.tv

import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test fun startLaysWebViewOverPlayerAndRegistersBridge() {
    val app = App() // fails unless T4Native is registered
    assertTrue(app.root.getChildAt(0) is PlayerView)
    assertEquals(1, app.root.indexOfChild(app.web))
    assertEquals("file:///android_asset/www/index.html", shadowOf(app.web).lastLoadedUrl)
    assertTrue(app.activity.assets.open("www/index.html").bufferedReader().readText().contains("__t4Key"))
  }
}
