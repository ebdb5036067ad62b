// Stand-in for the device's DRM (android.media.MediaDrm), which Robolectric lacks: a Robolectric shadow with
// only what media3's FrameworkMediaDrm calls on the app's paths. The device has the schemes in [schemes]; a
// session's key request carries the stream's init data; each key response is kept for its session.
package stubs

import android.media.MediaDrm
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

@Implements(MediaDrm::class)
class ShadowMediaDrm {
  companion object {
    /** ClearKey and Widevine. */
    @JvmField val schemes = setOf(
      UUID.fromString("e2719d58-a985-b3c9-781a-b030af78d30e"), UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"))
    /** Session id to the key response given to it. */
    @JvmField val keyResponses = LinkedHashMap<String, ByteArray>()
    private var sessions = 0

    @JvmStatic @Implementation
    fun isCryptoSchemeSupported(uuid: UUID) = uuid in schemes
  }

  /** MediaDrm.openSession registers the session that this opens. */
  @Implementation
  protected fun openSessionNative(level: Int): ByteArray = "session-${++sessions}".toByteArray()

  @Implementation
  fun getPropertyString(name: String) = if (name == "version") "1.0" else ""

  @Implementation
  fun getKeyRequest(scope: ByteArray, init: ByteArray?, mimeType: String?, keyType: Int,
      params: HashMap<String, String>?): MediaDrm.KeyRequest {
    val request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java)
    ReflectionHelpers.setField(request, "mData", init ?: ByteArray(0))
    ReflectionHelpers.setField(request, "mDefaultUrl", "")
    ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL)
    return request
  }

  @Implementation
  fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray {
    keyResponses[String(scope)] = response
    return ByteArray(0)
  }
}
