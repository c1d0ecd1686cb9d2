/*
 * Tests TpvRedModule's HTTP and HTTPS servers with raw sockets: each request is written by hand
 * and the response is read until the server closes it. contestar installs a handler that plays the
 * app's JavaScript. It records each peticion event and answers it with responder, so a test sees
 * both what reached JavaScript and what the client got. With no reply the server answers 504;
 * destroying the module while a request waits gives 503.
 */
package expo.modules.tpvred

import expo.modules.kotlin.Anfitrion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.Socket
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
class TpvRedTest {
  private val red = Anfitrion(TpvRedModule(), RuntimeEnvironment.getApplication())
  /**
   * Events arrive while the test thread is blocked in http, so they come from another thread; that
   * is why the list allows concurrent adds.
   */
  private val peticiones = CopyOnWriteArrayList<Map<String, Any?>>()

  @After
  fun cerrar() = red.destruir()

  // Contesta cada petición con su ruta y su cuerpo, como hace el JavaScript del TPV.
  private fun contestar() {
    red.alEvento = { nombre, datos ->
      assertEquals("peticion", nombre)
      peticiones += datos!!
      red.llamar("responder", datos["id"], 200, """{"eco":"${datos["ruta"]} ${datos["cuerpo"]}"}""")
    }
  }

  private fun http(socket: Socket, peticion: String): String = socket.use {
    it.getOutputStream().write(peticion.toByteArray())
    String(it.getInputStream().readBytes())
  }

  /**
   * Content-Length is the character count, which equals the byte count only for ASCII bodies such
   * as the ones used here.
   */
  private fun post(puerto: Int, ruta: String, cuerpo: String) =
    http(Socket("127.0.0.1", puerto), "POST $ruta HTTP/1.1\r\nContent-Length: ${cuerpo.length}\r\n\r\n$cuerpo")

  @Test
  fun direccionesDaSoloIPv4SinLoopback() {
    @Suppress("UNCHECKED_CAST")
    val direcciones = red.llamar("direcciones") as List<String>
    // Loopback, IPv6 (anything with a ':') and link-local 169.254.x.x addresses must all be left
    // out.
    assertTrue(direcciones.none { it.startsWith("127.") || it.contains(':') || it.startsWith("169.254.") })
  }

  @Test
  fun servidorPasaLaPeticionAlJavaScriptYDevuelveSuRespuesta() {
    contestar()
    val puerto = red.llamar("iniciar", 0) as Int
    assertEquals(true, red.llamar("escuchando"))
    // A second iniciar while the server is listening returns the same port instead of starting
    // again.
    assertEquals(puerto, red.llamar("iniciar", 0))

    val respuesta = post(puerto, "/pda?x=1", "hola")
    assertTrue(respuesta, respuesta.startsWith("HTTP/1.1 200 OK"))
    // The query string is dropped, so /pda?x=1 reaches JavaScript as ruta /pda.
    assertTrue(respuesta.endsWith("""{"eco":"/pda hola"}"""))
    assertEquals(false, peticiones.single()["seguro"])

    red.llamar("parar")
    assertEquals(false, red.llamar("escuchando"))
  }

  @Test
  fun rutasDesconocidasYCuerposGrandesNoLleganAlJavaScript() {
    contestar()
    val puerto = red.llamar("iniciar", 0) as Int
    assertTrue(http(Socket("127.0.0.1", puerto), "GET / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"))
    assertTrue(post(puerto, "/otra", "x").startsWith("HTTP/1.1 404"))
    // A Content-Length of 2,000,000 is refused with 413 even though no body is sent.
    val grande = http(Socket("127.0.0.1", puerto), "POST /pda HTTP/1.1\r\nContent-Length: 2000000\r\n\r\n")
    assertTrue(grande.startsWith("HTTP/1.1 413"))
    assertTrue(peticiones.isEmpty())
  }

  @Test
  fun sinRespuestaDelJavaScriptDa504YAlCerrarDa503() {
    val puerto = red.llamar("iniciar", 0) as Int
    assertTrue(post(puerto, "/pda", "{}").startsWith("HTTP/1.1 504 Gateway Timeout"))

    // This handler never answers; it destroys the module 200 ms later from another thread, so the
    // waiting request is closed with 503 and the server stops listening.
    red.alEvento = { _, _ -> Thread { Thread.sleep(200); red.destruir() }.start() }
    assertTrue(post(puerto, "/pda/emparejar", "{}").startsWith("HTTP/1.1 503 Error"))
    assertEquals(false, red.llamar("escuchando"))
  }

  @Test
  fun servidorSeguroSirveLaPaginaYLasPeticionesPorTls() {
    contestar()
    val dir = File(System.getProperty("java.io.tmpdir"), "tpvred-${System.nanoTime()}").apply { mkdirs() }
    // openssl must be installed on the host; it writes a self-signed P-256 certificate for
    // CN=localhost, valid for one day, with an unencrypted key.
    val openssl = ProcessBuilder(
      "openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes",
      "-keyout", "clave.pem", "-out", "cert.pem", "-days", "1", "-subj", "/CN=localhost",
    ).directory(dir).redirectErrorStream(true).start()
    assertEquals(0, openssl.waitFor())
    val certificado = File(dir, "cert.pem").readText()
    val puerto = red.llamar("iniciarSeguro", 0, certificado, File(dir, "clave.pem").readText(), "<p>PDA</p>") as Int
    assertEquals(true, red.llamar("escuchandoSeguro"))

    val confianza = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
      load(null, null)
      setCertificateEntry("tpv", CertificateFactory.getInstance("X.509").generateCertificate(certificado.byteInputStream()))
    }
    val tls = SSLContext.getInstance("TLS").apply {
      init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(confianza) }.trustManagers, null)
    }
    val pagina = http(tls.socketFactory.createSocket("127.0.0.1", puerto), "GET / HTTP/1.1\r\n\r\n")
    assertTrue(pagina.startsWith("HTTP/1.1 200 OK") && pagina.endsWith("\r\n\r\n<p>PDA</p>"))
    val respuesta = http(tls.socketFactory.createSocket("127.0.0.1", puerto), "POST /pda HTTP/1.1\r\nContent-Length: 2\r\n\r\nok")
    assertTrue(respuesta.endsWith("""{"eco":"/pda ok"}"""))
    assertEquals(true, peticiones.single()["seguro"])

    red.llamar("pararSeguro")
    assertFalse(red.llamar("escuchandoSeguro") as Boolean)
  }
}
