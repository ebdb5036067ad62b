/*
 * Lists av.mkv's tracks through playerTracks, selects audio and text tracks by id, and checks that
 * subtitle cues reach the page as subtitle messages. Labels are paired with kinds so that order
 * and selection can be compared as plain strings.
 */
package app.t4plus.tv

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TracksTest {
  @Test fun listsSelectsAndShowsSubtitles() {
    val app = App()
    fun tracks() = JSONArray(app.bridge.playerTracks()).let { a -> List(a.length()) { a.getJSONObject(it) } }
    fun names(all: Boolean = true) = tracks().filter { all || it.getBoolean("selected") }.map { it.getString("label") + ":" + it.getString("kind") }
    app.bridge.playerOpen("${App.server}/av.mkv", false, 0)
    app.runUntil { tracks().isNotEmpty() }
    assertEquals(listOf("tr:audio", "en:audio", "tr:text"), names())
    // No text track is selected at first.
    assertEquals(listOf("en:audio"), names(false)) // the device's language
    // The ids are taken in listed order: Turkish audio, English audio, Turkish text.
    val (tur, _, text) = tracks().map { it.getString("id") }
    app.bridge.playerPause()
    app.bridge.playerSelectTrack("audio", tur)
    app.bridge.playerSelectTrack("text", text)
    // Seeking back to 0 after switching tracks makes the opening cue play with the text track on.
    app.bridge.playerSeek(0)
    app.runUntil { app.messages().any { it.getString("type") == "subtitle" && it.getString("text") == "Merhaba" } }
    assertEquals(listOf("tr:audio", "tr:text"), names(false))
    // An empty id turns subtitles off and leaves only the Turkish audio selected.
    app.bridge.playerSelectTrack("text", "")
    app.runUntil { names(false) == listOf("tr:audio") }
  }
}
