/*
 * Builds MainActivity through Robolectric's full setup and takes out its content root, the WebView
 * and the T4Native bridge. It then records every new script the activity evaluates in that
 * WebView. runUntil drives the main looper and the Robolectric clock while it collects those
 * scripts. messages and types then parse the __t4Player calls among them into JSON, so a test only
 * sees page messages that arrived during a runUntil. The companion's media server starts on first
 * use and is reused after that.
 */
package app.t4plus.tv

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** MainActivity started as Android starts it, its T4Native object, and what it says to the page. */
class App {
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity = controller.get()
  val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
  /**
   * The WebView is taken to be the root's last child, so this lookup assumes no view is ever added
   * above the page.
   */
  val web = root.getChildAt(root.childCount - 1) as WebView
  val bridge = shadowOf(web).getJavascriptInterface("T4Native") as MainActivity.Bridge
  val scripts = mutableListOf<String>()
  private var last: String? = null

  /** The page's window.__t4Player messages so far. */
  fun messages() = scripts.filter { "__t4Player(" in it }.map {
    // The call's argument is a JSON string literal that holds the message JSON, so it is parsed
    // twice: nextValue yields the String and JSONObject parses that; dropLast(1) strips the
    // closing parenthesis.
    JSONObject(JSONTokener(it.substringAfter("__t4Player(").dropLast(1)).nextValue() as String)
  }

  fun types(slot: Int = 0) = messages().filter { it.getInt("slot") == slot }.map { it.getString("type") }

  /** Runs the main looper, task by task, the clock moving 10 ms at a time, until [done]. */
  fun runUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    val looper = shadowOf(Looper.getMainLooper())
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out; page got $scripts" }
      Thread.sleep(1)
      // When a task is queued, exactly one is run; otherwise the clock moves 10 ms so that delayed
      // work comes due. The sleep gives player and server threads time to progress between steps.
      if (looper.isIdle) ShadowSystemClock.advanceBy(Duration.ofMillis(10)) else looper.runOneTask()
      val js = shadowOf(web).lastEvaluatedJavascript
      // This compares by identity, so a script object seen on several passes is recorded once,
      // while two equal scripts evaluated one after another are both kept.
      if (js != null && js !== last) scripts += js
      last = js
    }
  }

  companion object {
    /** Serves src/test/resources/media from 127.0.0.1, with byte ranges. */
    val server: String by lazy {
      // Port 0 lets the system pick a free port, which is then written into the returned base URL.
      val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
      s.createContext("/") { ex ->
        val data = App::class.java.getResourceAsStream("/media" + ex.requestURI.path)?.readBytes()
        if (data == null) ex.sendResponseHeaders(404, -1) else {
          // Only the first number in the Range header is read, so a request for bytes=100-199 is
          // served from byte 100 to the end of the file.
          val from = ex.requestHeaders.getFirst("Range")?.let { Regex("\\d+").find(it)!!.value.toInt() } ?: 0
          if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${data.size - 1}/${data.size}")
          ex.sendResponseHeaders(if (from > 0) 206 else 200, (data.size - from).toLong())
          ex.responseBody.write(data, from, data.size - from)
        }
        ex.close()
      }
      s.start()
      "http://127.0.0.1:${s.address.port}"
    }
  }
}
