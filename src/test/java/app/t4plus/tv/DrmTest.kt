/*
 * Drives playerOpenDrm against a DASH stream from App.server, using the MediaDrm shadow and the
 * local licence server. It checks what reaches the device DRM and which errors reach the page.
 * Before each test an AAC decoder is registered, so the stream's audio can be decoded. Recorded
 * key responses are also cleared before each test, because they live in a companion object shared
 * across tests.
 */
package app.t4plus.tv

import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.LicenceServer
import stubs.ShadowMediaDrm

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMediaDrm::class])
class DrmTest {
  private val app = App()

  /** The device's AAC decoder. */
  @Before fun decoder() {
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1)
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder").setCapabilities(
      MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
    // The decoder copies each input buffer to its output unchanged, with 4096-byte input and
    // output buffers.
    ShadowMediaCodec.addDecoder("aac.decoder", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
    ShadowMediaDrm.keyResponses.clear()
  }

  private fun open(drmJson: String) = app.bridge.playerOpenDrm("${App.server}/drm/stream", false, 0, drmJson)

  /** The [n]th error message that the page got. */
  private fun error(n: Int): String {
    // Waits until at least n errors have arrived and then returns the nth one, so errors from
    // several opens in one test are told apart by their order.
    app.runUntil { app.types().count { it == "error" } >= n }
    return app.messages().filter { it.getString("type") == "error" }[n - 1].getString("message")
  }

  @Test fun clearKeyKeysReachTheDeviceAsJwk() {
    open("""{"manifest":"mpd","type":"clearkey","keys":{"0123456789abcdef0123456789abcdef":"00112233445566778899aabbccddeeff",
      "fedcba98765432100123456789abcdef":"ffeeddccbbaa99887766554433221100"}}""")
    app.runUntil { "playing" in app.types() }
    // Both hex key ids and keys must reach the device as one JWK set of oct keys in base64url
    // form, in the given order and typed temporary. single() also checks that exactly one session
    // got a response.
    assertEquals("""{"keys":[{"kty":"oct","kid":"ASNFZ4mrze8BI0VniavN7w","k":"ABEiM0RVZneImaq7zN3u_w"},""" +
      """{"kty":"oct","kid":"_ty6mHZUMhABI0VniavN7w","k":"_-7dzLuqmYh3ZlVEMyIRAA"}],"type":"temporary"}""",
      String(ShadowMediaDrm.keyResponses.values.single()))
  }

  @Test fun widevineLicenceComesFromTheServerWithHeaders() {
    open("""{"manifest":"dash","type":"widevine","license":"${LicenceServer.url}","headers":{"X-Token":"t4"}}""")
    app.runUntil { "playing" in app.types() }
    // The custom header must be sent with the licence request, and the device must receive the
    // server's reply byte for byte.
    assertEquals("t4", LicenceServer.headers!!.getFirst("X-Token"))
    assertArrayEquals(LicenceServer.answer, ShadowMediaDrm.keyResponses.values.single())
  }

  @Test fun failuresReachThePage() {
    // PlayReady is not among the shadow's schemes, so this open must fail with the
    // device-unsupported message. Malformed JSON and a licence URL that answers 404 produce the
    // next two messages.
    open("""{"manifest":"dash","type":"playready","license":"${LicenceServer.url}"}""")
    assertEquals("Bu cihaz bu şifreli yayını açamıyor (PlayReady yok)", error(1))
    open("{")
    assertEquals("Yayın açılamadı (DRM)", error(2))
    open("""{"manifest":"dash","type":"widevine","license":"${App.server}/none"}""")
    assertEquals("Şifreli yayın açılamadı: lisans alınamadı ya da bu cihaz desteklemiyor " +
      "(ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED)", error(3))
  }
}
