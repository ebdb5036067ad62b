// Stand-in for a Widevine or PlayReady licence server: on 127.0.0.1 it answers each licence request with a
// licence made from the request's body, and keeps the last request's headers and its answer.
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object LicenceServer {
  @Volatile var headers: Headers? = null
  @Volatile var answer: ByteArray? = null

  val url: String by lazy {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/licence") { ex ->
      val licence = "licence:".toByteArray() + ex.requestBody.readBytes()
      headers = ex.requestHeaders
      answer = licence
      ex.sendResponseHeaders(200, licence.size.toLong())
      ex.responseBody.write(licence)
      ex.close()
    }
    server.start()
    "http://127.0.0.1:${server.address.port}/licence"
  }
}
