/*
 * Hosts a TV web interface in a transparent WebView that sits above a native ExoPlayer video
 * layer, and links the two in both directions. JavaScript drives playback through the T4Native
 * bridge: it can open plain or DRM streams, seek, pick tracks, size the video and run up to three
 * extra multi-view players. Each Bridge call posts its work to the main-thread handler `main`.
 * Player state, subtitles and remote-control keys go back to the page as calls to
 * window.__t4Player and window.__t4Key. A 250 ms tick stores position and duration in volatile
 * fields, so playerTime can answer at once without waiting on the main thread.
 */
package app.t4plus.tv

import android.graphics.Color
import android.media.AudioManager
import android.media.MediaDrm
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import java.security.MessageDigest
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Single activity whose root FrameLayout stacks the main PlayerView, any multi-view PlayerViews,
 * and then the WebView on top.
 */
class MainActivity : AppCompatActivity() {

  private lateinit var root: FrameLayout
  private lateinit var playerView: PlayerView
  private lateinit var web: WebView
  private lateinit var player: ExoPlayer
  private lateinit var httpFactory: DefaultHttpDataSource.Factory
  /**
   * Gives each slot player its own DefaultLoadControl, built with the same buffer durations as the
   * main player's.
   */
  private lateinit var loadControlFactory: () -> DefaultLoadControl
  private val main = Handler(Looper.getMainLooper())

  // 4'lü multi-view için ikincil oynatıcılar (slot 1..3); slot 0 = ana oynatıcı.
  private val slotPlayers = arrayOfNulls<ExoPlayer>(4)
  /**
   * Kept at the same indices as slotPlayers so that mvStop can remove the matching view; index 0
   * is never filled in either array.
   */
  private val slotViews = arrayOfNulls<PlayerView>(4)

  /**
   * Set by playerOpen and playerOpenDrm; while true, the tick reports duration 0 and playerSeek
   * does nothing.
   */
  private var live = true
  /**
   * True only for streams opened through playerOpenDrm, so that the unsupported-tracks check in
   * onTracksChanged does not fire for plain streams.
   */
  private var drmOpen = false

  // tick tarafından güncellenir; JS köprüsü (playerTime) başka bir iş parçacığından okur.
  @Volatile private var positionMs = 0L
  @Volatile private var durationMs = 0L

  // describeTracks çıktısı; playerTracks bunu JS'e senkron döner.
  @Volatile private var tracksJson = "[]"

  /**
   * Reposts itself every 250 ms on the main looper until onDestroy clears the handler, so the
   * player is only read on its own thread.
   */
  private val tick = object : Runnable {
    override fun run() {
      positionMs = player.currentPosition
      // Duration is 0 for live streams and also when ExoPlayer has no known duration yet, so JS
      // can treat 0 as "not seekable".
      durationMs = if (live) 0 else (if (player.duration == C.TIME_UNSET) 0 else player.duration)
      main.postDelayed(this, 250)
    }
  }

  @OptIn(UnstableApi::class)
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Arabellek: 4s en az, 30s en çok, 0.5s oynatma başlangıcı, 3s yeniden arabellek sonrası.
    val loadControl = DefaultLoadControl.Builder()
      .setBufferDurationsMs(4000, 30000, 500, 3000)
      .build()

    // Ana oynatıcı, multi-view oynatıcıları ve ClearKey kaynağı bu HTTP fabrikasını paylaşır.
    httpFactory = DefaultHttpDataSource.Factory()
      .setUserAgent("VLC/3.0.20 LibVLC/3.0.20")
      .setAllowCrossProtocolRedirects(true)
      .setConnectTimeoutMs(8000)
      .setReadTimeoutMs(15000)

    loadControlFactory = {
      DefaultLoadControl.Builder()
        .setBufferDurationsMs(4000, 30000, 500, 3000)
        .build()
    }

    // Main player, slot 0; its listener turns state changes into emit calls and subtitle cues into
    // "subtitle" messages.
    player = ExoPlayer.Builder(this)
      .setLoadControl(loadControl)
      .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
      .build()
      .apply {
        addListener(object : Player.Listener {
          override fun onPlaybackStateChanged(state: Int) {
            when (state) {
              Player.STATE_BUFFERING -> emit("loading")
              // READY only means "playing" when playback was requested; a ready but paused player
              // is reported through onIsPlayingChanged, so JS may get "playing" from both
              // callbacks.
              Player.STATE_READY -> if (player.playWhenReady) emit("playing")
              Player.STATE_ENDED -> emit("ended")
            }
          }

          override fun onIsPlayingChanged(isPlaying: Boolean) {
            // "paused" is sent only when the player is stopped while READY, so stalls during
            // buffering or at the end do not look like a user pause.
            if (!isPlaying && player.playbackState == Player.STATE_READY) emit("paused")
            else if (isPlaying) emit("playing")
          }

          override fun onTracksChanged(tracks: Tracks) {
            // Refreshed on every track change, so playerTracks always returns the latest list
            // without reading the player off the main thread.
            tracksJson = describeTracks(tracks)
            // DRM açıkken hiçbir parça grubu desteklenmiyorsa lisans/cihaz hatası bildirilir.
            if (drmOpen && !tracks.isEmpty
              && tracks.groups.none { it.isSupported }
            ) {
              emit("error", "Şifreli yayın açılamadı: lisans alınamadı ya da bu cihaz desteklemiyor (DRM)")
            }
          }

          // Altyazı metinleri birleştirilip JS'e iletilir.
          override fun onCues(cueGroup: CueGroup) {
            // Cues without text, such as bitmap subtitles, are dropped; an empty cue group sends
            // an empty text, which lets JS clear the subtitle line.
            val text = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n")
            val msg = JSONObject().put("type", "subtitle").put("slot", 0).put("text", text).put("durationMs", 0)
            // The message is serialized and then quoted as a JS string literal, so __t4Player
            // receives a JSON string and not an object.
            js("window.__t4Player && window.__t4Player(${JSONObject.quote(msg.toString())})")
          }

          override fun onPlayerError(error: PlaybackException) {
            // 6000..6999 ExoPlayer'ın DRM hata kodlarıdır.
            if (error.errorCode in 6000..6999) {
              emit(
                "error",
                "Şifreli yayın açılamadı: lisans alınamadı ya da bu cihaz desteklemiyor (${error.errorCodeName})"
              )
            } else {
              emit("error", "Yayın açılamadı (${error.errorCodeName})")
            }
          }
        })
      }

    // The view starts invisible and is shown only once a stream is opened, so its shutter never
    // covers the page while idle.
    playerView = PlayerView(this).apply {
      useController = false
      resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
      setShutterBackgroundColor(Color.TRANSPARENT)
      setKeepContentOnPlayerReset(false)
      this.player = this@MainActivity.player
      // Altyazıları WebView çizer; yerleşik altyazı görünümü gizlenir.
      visibility = View.INVISIBLE
      subtitleView?.visibility = View.GONE
    }

    // The transparent background lets the video layer underneath show through wherever the page
    // itself is transparent.
    web = WebView(this).apply {
      setBackgroundColor(Color.TRANSPARENT)
      isFocusable = true
      isFocusableInTouchMode = true
      with(settings) {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        // Lets the page start media without a user tap, which a TV remote cannot reliably provide.
        mediaPlaybackRequiresUserGesture = false
        allowFileAccess = true
        allowUniversalAccessFromFileURLs = true
        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        useWideViewPort = true
        loadWithOverviewMode = true
        cacheMode = WebSettings.LOAD_DEFAULT
      }
      // Bridge methods run on a WebView binder thread, which is why each one that touches views or
      // players posts to `main`.
      addJavascriptInterface(Bridge(), "T4Native")
    }

    root = FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
      // Added at index 0, below the WebView; slotPlayer inserts its views at index 1, which keeps
      // them between this view and the page.
      addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
    setContentView(root)
    web.loadUrl("file:///android_asset/www/index.html")
    web.requestFocus()

    // Starts the position tick; it runs for the activity's whole life, even when nothing is
    // playing.
    main.post(tick)
  }

  // ExoPlayer parçaları -> JSON (id/kind/label/selected).
  // Kimlik bir "grup:parça" çifti; playerSelectTrack bunu geri çözer.
  @OptIn(UnstableApi::class)
  private fun describeTracks(tracks: Tracks): String {
    val arr = JSONArray()
    // gi counts every group, video included, so an id like "2:0" indexes straight into
    // currentTracks.groups in playerSelectTrack.
    tracks.groups.forEachIndexed { gi, group ->
      val kind = when (group.type) {
        C.TRACK_TYPE_AUDIO -> "audio"
        C.TRACK_TYPE_TEXT -> "text"
        else -> return@forEachIndexed
      }
      for (ti in 0 until group.length) {
        // Unsupported tracks are left out, so JS can only offer tracks the device can decode.
        if (!group.isTrackSupported(ti)) continue
        val format = group.getTrackFormat(ti)
        arr.put(
          JSONObject()
            .put("id", "$gi:$ti")
            .put("kind", kind)
            .put("label", format.language ?: format.label ?: "")
            .put("selected", group.isTrackSelected(ti))
        )
      }
    }
    return arr.toString()
  }

  // Multi-view oynatıcısını slot'a göre (1..3) gerektiğinde oluşturur; görünümü
  // root'a 1. sıraya, yani WebView'un altına ekler.
  @OptIn(UnstableApi::class)
  private fun slotPlayer(slot: Int): ExoPlayer {
    // Slots are created lazily and reused; mvStop sets the entry back to null so the next call
    // builds a fresh player.
    slotPlayers[slot]?.let { return it }
    val p = ExoPlayer.Builder(this)
      .setLoadControl(loadControlFactory())
      .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
      .build()
      .apply {
        addListener(object : Player.Listener {
          override fun onPlaybackStateChanged(state: Int) {
            when (state) {
              Player.STATE_BUFFERING -> emit("loading", slot = slot)
              // Unlike the main player, READY is reported as "playing" whatever the value of
              // playWhenReady.
              Player.STATE_READY -> emit("playing", slot = slot)
              Player.STATE_ENDED -> emit("ended", slot = slot)
            }
          }

          override fun onPlayerError(error: PlaybackException) {
            emit("error", "Yayın açılamadı (${error.errorCodeName})", slot)
          }
        })
      }
    val pv = PlayerView(this).apply {
      useController = false
      resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
      setShutterBackgroundColor(Color.BLACK)
      this.player = p
    }
    // Index 1 keeps the view below the WebView, which is always last; its size is 0x0 until
    // mvSetRect gives it a real rect.
    root.addView(pv, 1, FrameLayout.LayoutParams(0, 0))
    slotPlayers[slot] = p
    slotViews[slot] = pv
    return p
  }

  // Hex dizgeyi JWK için dolgusuz base64url'e çevirir.
  private fun b64url(hex: String): String {
    // Two hex digits make one byte, e.g. "0aff" gives the bytes 0x0A, 0xFF; an odd trailing digit
    // is dropped, and a non-hex pair throws.
    val bytes = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
  }

  // ── Oynatıcı olayları -> JS window.__t4Player ─
  private fun emit(type: String, message: String? = null, slot: Int = 0) {
    // Example: emit("error", "x", 2) sends {"type":"error","slot":2,"message":"x"}; the message
    // key is left out when message is null.
    val o = JSONObject().put("type", type).put("slot", slot)
    if (message != null) o.put("message", message)
    if (type == "error") Log.w("T4", "player $slot: $message")
    js("window.__t4Player && window.__t4Player(${JSONObject.quote(o.toString())})")
  }

  /**
   * Always posted, so emit can be called from listener callbacks or bridge threads and the WebView
   * is still touched only on the main thread.
   */
  private fun js(code: String) = main.post { web.evaluateJavascript(code, null) }

  // ── Kumanda tuşları -> JS window.__t4Key ─
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Only the keys in this table go to the page; every other key follows the normal dispatch,
    // including D-pad navigation in the WebView.
    val name = when (event.keyCode) {
      KeyEvent.KEYCODE_BACK -> "back"
      KeyEvent.KEYCODE_PROG_RED -> "red"
      KeyEvent.KEYCODE_PROG_GREEN -> "green"
      KeyEvent.KEYCODE_PROG_YELLOW -> "yellow"
      KeyEvent.KEYCODE_PROG_BLUE -> "blue"
      KeyEvent.KEYCODE_CHANNEL_UP -> "chUp"
      KeyEvent.KEYCODE_CHANNEL_DOWN -> "chDown"
      KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "playPause"
      KeyEvent.KEYCODE_MEDIA_PLAY -> "play"
      KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause"
      KeyEvent.KEYCODE_MEDIA_STOP -> "stop"
      KeyEvent.KEYCODE_MEDIA_REWIND -> "rw"
      KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "ff"
      KeyEvent.KEYCODE_INFO -> "info"
      KeyEvent.KEYCODE_GUIDE -> "guide"
      else -> null
    }
    if (name == null) return super.dispatchKeyEvent(event)
    // The page sees only the key-down, but the key-up is consumed too, so Back never reaches the
    // activity's default handling and exiting goes through exit().
    if (event.action == KeyEvent.ACTION_DOWN) js("window.__t4Key && window.__t4Key('$name')")
    return true
  }

  override fun onStop() {
    super.onStop()
    player.pause()
    // Slot entries that are null, whether never opened or already stopped, are skipped.
    slotPlayers.forEach { it?.pause() }
  }

  override fun onStart() {
    super.onStart()
    // A player is resumed only if it still has media; after playerStop clears items the main
    // player stays idle.
    if (player.currentMediaItem != null) player.play()
    slotPlayers.forEach { if (it?.currentMediaItem != null) it.play() }
  }

  override fun onDestroy() {
    // The tick and any queued bridge work are removed first, so no posted runnable can touch a
    // released player or a destroyed WebView.
    main.removeCallbacksAndMessages(null)
    slotPlayers.forEach { it?.release() }
    player.release()
    web.destroy()
    super.onDestroy()
  }

  // ── JS köprüsü (T4Native) ─
  inner class Bridge {
    /**
     * Every method returns Handler.post's result, which only says whether the work was queued, not
     * whether the action succeeded.
     */
    @JavascriptInterface
    fun playerOpen(url: String, isLive: Boolean, startMs: Long): Boolean {
      return main.post {
        live = isLive
        // Cleared so that a later track change on this plain stream is not reported as a DRM
        // failure.
        drmOpen = false
        playerView.visibility = View.VISIBLE
        // A startMs of zero or below starts at the beginning; the position applies to the default
        // window.
        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)), if (startMs > 0) startMs else 0L)
        player.prepare()
        player.playWhenReady = true
      }
    }

    // drmJson: manifest, type (clearkey/widevine/playready), keys (hex kid -> hex anahtar),
    // license ve headers alanlarını taşır.
    @OptIn(UnstableApi::class)
    @JavascriptInterface
    fun playerOpenDrm(url: String, isLive: Boolean, startMs: Long, drmJson: String): Boolean {
      return main.post {
        live = isLive
        drmOpen = true
        playerView.visibility = View.VISIBLE
        try {
          val o = JSONObject(drmJson)
          val type = o.optString("type")
          val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .apply {
              // Sets the MIME type when the manifest field is given, for URLs whose extension does
              // not reveal the format; any other value leaves detection to ExoPlayer.
              when (o.optString("manifest").lowercase(Locale.ROOT)) {
                "mpd", "dash" -> setMimeType(MimeTypes.APPLICATION_MPD)
                "hls" -> setMimeType(MimeTypes.APPLICATION_M3U8)
                "ism", "smoothstreaming" -> setMimeType(MimeTypes.APPLICATION_SS)
              }
            }
          val keys = o.optJSONObject("keys")
          // A clearkey type without a keys object falls through to the license-server branch
          // below, using the ClearKey UUID.
          if (type == "clearkey" && keys != null) {
            // ClearKey anahtarları yerelde JWK lisansı olarak verilir; lisans sunucusu gerekmez.
            val keysJson = JSONArray()
            val kids = keys.keys()
            while (kids.hasNext()) {
              val kid = kids.next()
              keysJson.put(
                JSONObject()
                  .put("kty", "oct")
                  .put("kid", b64url(kid))
                  .put("k", b64url(keys.getString(kid)))
              )
            }
            // Produces a JWK set such as
            // {"keys":[{"kty":"oct","kid":"…","k":"…"}],"type":"temporary"}, which
            // LocalMediaDrmCallback returns as the license response without any network request.
            val keyResponse = JSONObject()
              .put("keys", keysJson)
              .put("type", "temporary")
              .toString()
              .toByteArray()
            val drmManager = DefaultDrmSessionManager.Builder()
              .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
              .build(LocalMediaDrmCallback(keyResponse))
            // Built as a separate media source because this DRM session manager replaces the one
            // the main player's factory would create.
            val source = DefaultMediaSourceFactory(httpFactory)
              .setDrmSessionManagerProvider { drmManager }
              .createMediaSource(mediaItem.build())
            if (startMs > 0) player.setMediaSource(source, startMs) else player.setMediaSource(source)
          } else {
            // Any type other than playready or clearkey, including an empty one, is handled as
            // Widevine.
            val uuid = when (type) {
              "playready" -> C.PLAYREADY_UUID
              "clearkey" -> C.CLEARKEY_UUID
              else -> C.WIDEVINE_UUID
            }
            // DRM şeması cihazda yoksa erkenden hata verilir.
            if (!MediaDrm.isCryptoSchemeSupported(uuid)) {
              val sistem = if (type == "playready") "PlayReady" else "Widevine"
              emit("error", "Bu cihaz bu şifreli yayını açamıyor ($sistem yok)")
              return@post
            }
            val drmConfig = MediaItem.DrmConfiguration.Builder(uuid)
              .setLicenseUri(o.optString("license"))
            val headers = o.optJSONObject("headers")
            if (headers != null) {
              val map = HashMap<String, String>()
              val names = headers.keys()
              while (names.hasNext()) {
                val key = names.next()
                // Header values are read with getString, so a non-string value is converted to
                // text.
                map[key] = headers.getString(key)
              }
              drmConfig.setLicenseRequestHeaders(map)
            }
            mediaItem.setDrmConfiguration(drmConfig.build())
            if (startMs > 0) player.setMediaItem(mediaItem.build(), startMs)
            else player.setMediaItem(mediaItem.build())
          }
          player.prepare()
          player.playWhenReady = true
        } catch (e: Exception) {
          emit("error", "Yayın açılamadı (DRM)")
        }
      }
    }

    @JavascriptInterface
    fun playerStop(): Boolean {
      return main.post {
        player.stop()
        // Clearing items, and not just stopping, is what stops onStart from resuming this stream
        // later.
        player.clearMediaItems()
        playerView.visibility = View.INVISIBLE
      }
    }

    @JavascriptInterface
    fun playerPause(): Boolean = main.post { player.pause() }

    @JavascriptInterface
    fun playerResume(): Boolean = main.post { player.play() }

    @JavascriptInterface
    fun playerSeek(ms: Long): Boolean = main.post { if (!live) player.seekTo(ms) }

    @JavascriptInterface
    fun playerSetMuted(muted: Boolean): Boolean {
      // Changes only this player's volume; system volume is reported separately by systemMuted.
      return main.post { player.volume = if (muted) 0f else 1f }
    }

    // Cihaz kimliği: ANDROID_ID'nin önekli SHA-256 özetinin ilk 6 baytı (hex).
    @JavascriptInterface
    fun deviceId(): String {
      val aid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        ?: return ""
      val digest = MessageDigest.getInstance("SHA-256")
        .digest("t4dev:android:$aid".toByteArray())
      // Six bytes give 12 uppercase hex characters; the prefixed input keeps the result different
      // from a plain hash of the same ANDROID_ID.
      return digest.take(6).joinToString("") { "%02X".format(it) }
    }

    // MUSIC akışı sessize alınmışsa ya da ses seviyesi sıfırsa true.
    @JavascriptInterface
    fun systemMuted(): Boolean {
      val am = getSystemService(AUDIO_SERVICE) as AudioManager
      // isStreamMute yalnızca API 23+'da mevcut; eski yolda ses seviyesinin
      // sıfır olup olmadığına bakılıyor.
      val muted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        am.isStreamMute(AudioManager.STREAM_MUSIC)
      else am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
      // On API 23+ either a muted stream or a zero volume counts as muted.
      return muted || am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
    }

    @JavascriptInterface
    fun playerTime(): String {
      // Answered from the volatile fields, so the value can be up to one 250 ms tick old.
      return JSONObject().put("position", positionMs).put("duration", durationMs).toString()
    }

    // w < 0 tam ekran; aksi halde 1920 genişlikli CSS-px koordinatları.
    @JavascriptInterface
    fun playerSetRect(x: Int, y: Int, w: Int, h: Int): Boolean {
      return main.post {
        val lp = playerView.layoutParams as FrameLayout.LayoutParams
        if (w < 0) {
          lp.width = MATCH_PARENT; lp.height = MATCH_PARENT; lp.leftMargin = 0; lp.topMargin = 0
        } else {
          // 1920 px genişlikli tasarımdan ekran pikseline ölçek.
          val s = root.width / 1920f
          lp.width = (w * s).toInt(); lp.height = (h * s).toInt()
          lp.leftMargin = (x * s).toInt(); lp.topMargin = (y * s).toInt()
        }
        // Setting the params again triggers a new layout with the changed size and margins.
        playerView.layoutParams = lp
      }
    }

    @JavascriptInterface
    fun playerTracks(): String = tracksJson

    // kind: "audio" | "text"; id "grup:parça", boş id o türü kapatır.
    @OptIn(UnstableApi::class)
    @JavascriptInterface
    fun playerSelectTrack(kind: String, id: String): Boolean {
      return main.post {
        // Any kind other than "audio" is handled as text.
        val type = if (kind == "audio") C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
        val builder = player.trackSelectionParameters.buildUpon()
        if (id.isEmpty()) {
          builder.setTrackTypeDisabled(type, true)
        } else {
          // Expects "group:track" integers as produced by describeTracks; the group index is taken
          // from the current tracks at the time of the call.
          val (g, t) = id.split(":").map { it.toInt() }
          // If the tracks have changed and the group index no longer exists, the selection is left
          // as it was.
          val group = player.currentTracks.groups.getOrNull(g) ?: return@post
          // Enables the type again in case an earlier empty id disabled it, then forces this one
          // track.
          builder.setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, t))
        }
        player.trackSelectionParameters = builder.build()
      }
    }

    @JavascriptInterface
    fun playerSetAspect(aspect: String): Boolean {
      return main.post {
        // "fill" crops to cover the view, "stretch" distorts to fill it, and any other value keeps
        // the whole frame with letterboxing.
        playerView.resizeMode = when (aspect) {
          "fill" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
          "stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
          else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
      }
    }

    // Multi-view: slot 0 ana oynatıcıdır; burada yalnızca 1..3 işlenir.
    @JavascriptInterface
    fun mvOpen(slot: Int, url: String): Boolean {
      return main.post {
        // Slot 0 and out-of-range slots are ignored; the main player is opened through playerOpen.
        if (slot !in 1..3) return@post
        val p = slotPlayer(slot)
        // Always starts from the beginning, and there is no DRM handling for multi-view slots.
        p.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
        p.prepare()
        p.playWhenReady = true
      }
    }

    @JavascriptInterface
    fun mvStop(slot: Int): Boolean {
      return main.post {
        // getOrNull makes out-of-range slots a no-op; slot 0 is never stored here, so it is a
        // no-op as well.
        val p = slotPlayers.getOrNull(slot) ?: return@post
        // The player is released and not just stopped, so the slot cannot be restarted without
        // slotPlayer building a new one.
        p.stop(); p.release()
        slotViews[slot]?.let { root.removeView(it) }
        slotPlayers[slot] = null; slotViews[slot] = null
      }
    }

    @JavascriptInterface
    fun mvSetRect(slot: Int, x: Int, y: Int, w: Int, h: Int): Boolean {
      return main.post {
        if (slot !in 1..3) return@post
        // Lets JS place a slot before opening it; the call creates the player and view if they are
        // missing.
        slotPlayer(slot) // oluşturulmadıysa yarat
        val pv = slotViews[slot] ?: return@post
        val s = root.width / 1920f // playerSetRect ile aynı ölçek
        // New params replace the 0x0 size set at creation, e.g. x=960, w=960 at s=1 fills the
        // right half.
        val lp = FrameLayout.LayoutParams((w * s).toInt(), (h * s).toInt())
        lp.leftMargin = (x * s).toInt(); lp.topMargin = (y * s).toInt()
        pv.layoutParams = lp
      }
    }

    @JavascriptInterface
    fun mvSetMuted(slot: Int, muted: Boolean): Boolean {
      // Slot 0 is never stored, so this cannot mute the main player; playerSetMuted handles that.
      return main.post { slotPlayers.getOrNull(slot)?.volume = if (muted) 0f else 1f }
    }

    @JavascriptInterface
    fun exit(): Boolean {
      // Posted so the activity finishes on the main thread; onDestroy then releases every player.
      return main.post { finish() }
    }

    @JavascriptInterface
    fun mvMax(): Int = 4
  }
}
