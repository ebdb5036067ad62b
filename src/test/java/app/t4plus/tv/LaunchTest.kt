package app.t4plus.tv

import android.view.ViewGroup
import android.webkit.WebView
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test fun startLaysWebViewOverPlayerAndRegistersBridge() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    assertTrue(root.getChildAt(0) is PlayerView)
    val web = root.getChildAt(root.childCount - 1) as WebView
    assertEquals("file:///android_asset/www/index.html", shadowOf(web).lastLoadedUrl)
    assertTrue(activity.assets.open("www/index.html").bufferedReader().readText().contains("__t4Key"))
    assertNotNull(shadowOf(web).getJavascriptInterface("T4Native"))
  }
}
