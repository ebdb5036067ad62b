/*
 * Checks the bridge's device-facing calls: the id derived from ANDROID_ID, muted state read from
 * the music stream, forwarding of remote keys to the page's __t4Key, and exit. Each test builds a
 * fresh App, so the activity is set up again before every test.
 */
package app.t4plus.tv

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
  private val app = App()

  @Test fun deviceIdIsHashOfAndroidId() {
    Settings.Secure.putString(app.activity.contentResolver, Settings.Secure.ANDROID_ID, "5e1c0ffee0ddba11")
    // This ANDROID_ID must yield exactly this id, and a null ANDROID_ID must yield an empty string
    // rather than an error.
    assertEquals("1B4BFB4A1D2A", app.bridge.deviceId())
    Settings.Secure.putString(app.activity.contentResolver, Settings.Secure.ANDROID_ID, null)
    assertEquals("", app.bridge.deviceId())
  }

  @Test fun systemMutedWhenMutedOrSilent() {
    val am = app.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    assertFalse(app.bridge.systemMuted())
    // Muting with the volume still at 5 must count as muted, and after unmuting, a volume of 0
    // must count as muted too.
    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
    assertTrue(app.bridge.systemMuted())
    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
    assertTrue(app.bridge.systemMuted())
  }

  @Test fun mappedKeysReachThePageOthersGoOn() {
    // The main looper is idled after each event so that scripts queued by the key handling are
    // evaluated before the assertions.
    fun key(action: Int, code: Int) = app.activity.dispatchKeyEvent(KeyEvent(action, code)).also { shadowOf(Looper.getMainLooper()).idle() }
    assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED))
    assertEquals("window.__t4Key && window.__t4Key('red')", shadowOf(app.web).lastEvaluatedJavascript)
    // BACK is consumed on both down and up and reaches the page as 'back' without finishing the
    // activity. The DPAD_CENTER press that follows must leave that back call as the last evaluated
    // script.
    assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
    assertEquals("window.__t4Key && window.__t4Key('back')", shadowOf(app.web).lastEvaluatedJavascript)
    assertFalse(app.activity.isFinishing)
  }

  @Test fun exitFinishesTheActivity() {
    app.bridge.exit()
    // The looper is idled so that any work exit queued on the main thread has run before
    // isFinishing is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(app.activity.isFinishing)
  }
}
