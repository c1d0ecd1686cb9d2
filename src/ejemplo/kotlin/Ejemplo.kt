/*
 * Walks through the three modules as a console demo: every call goes through Anfitrion, and
 * mostrar prints its value or its CodedException code instead of asserting. All modules share the
 * Robolectric application and one event printer. TpvRed's handler is then wrapped so each request
 * gets an answer, and a local ServerSocket plays the network printer. Destroying every module at
 * the end closes what the calls opened.
 */
import android.util.Base64
import expo.modules.kotlin.Anfitrion
import expo.modules.kotlin.exception.CodedException
import expo.modules.tpvdojo.TpvDojoModule
import expo.modules.tpvimpresora.TpvImpresoraModule
import expo.modules.tpvred.TpvRedModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * El arranque de ejemplo: hace la parte del JavaScript de la app con los tres módulos, por el
 * sustituto del runtime de Expo y sobre Robolectric (el Android de aquí).
 */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {
  /**
   * Only CodedException is caught, so a rejected call prints its code and message and the
   * walkthrough goes on; any other exception ends the test.
   */
  private fun mostrar(modulo: Anfitrion, llamada: String, valor: () -> Any?) {
    val texto = try {
      "→ ${valor()}"
    } catch (e: CodedException) {
      "✗ ${e.code}: ${e.message}"
    }
    println("${modulo.nombre}.$llamada $texto")
  }

  /**
   * NO_WRAP gives Base64 without line breaks.
   */
  private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

  @Test
  fun app() {
    val app = RuntimeEnvironment.getApplication()
    val red = Anfitrion(TpvRedModule(), app)
    val impresora = Anfitrion(TpvImpresoraModule(), app)
    val dojo = Anfitrion(TpvDojoModule(), app)
    for (modulo in listOf(red, impresora, dojo)) {
      modulo.alEvento = { nombre, datos -> println("${modulo.nombre} evento $nombre $datos") }
    }

    // TpvRed: una PDA pide la carta y el JavaScript le contesta.
    mostrar(red, "direcciones()") { red.llamar("direcciones") }
    // Port 0 lets the system pick a free port; iniciar returns the port actually bound, and the
    // PDA connects to it.
    val puerto = red.llamar("iniciar", 0) as Int
    println("TpvRed.iniciar(0) → $puerto")
    // The printing handler is kept so the event is still shown before the reply; without a
    // responder call the request would end in 504, as TpvRedTest shows.
    val alEvento = red.alEvento
    red.alEvento = { nombre, datos ->
      alEvento(nombre, datos)
      red.llamar("responder", datos!!["id"], 200, """{"carta":["café","tostada"]}""")
    }
    val cuerpo = """{"pedir":"carta"}"""
    // readBytes returns only when the server closes the connection, so the whole response is read,
    // from the status line to the body.
    val pda = Socket("127.0.0.1", puerto).use {
      it.getOutputStream().write("POST /pda HTTP/1.1\r\nContent-Length: ${cuerpo.length}\r\n\r\n$cuerpo".toByteArray())
      String(it.getInputStream().readBytes())
    }
    println("PDA recibe: ${pda.lines().first()} … ${pda.lines().last()}")
    mostrar(red, "escuchando()") { red.llamar("escuchando") }
    mostrar(red, "parar()") { red.llamar("parar") }

    // TpvImpresora: una impresora de red que escucha en esta máquina.
    mostrar(impresora, "orientacion(\"horizontal\")") { impresora.llamar("orientacion", "horizontal") }
    mostrar(impresora, "puertosSerie()") { impresora.llamarAsync("puertosSerie").valor() }
    mostrar(impresora, "usbDispositivos()") { impresora.llamarAsync("usbDispositivos").valor() }
    mostrar(impresora, "bluetoothPermitido()") { impresora.llamarAsync("bluetoothPermitido").valor() }
    // Backlog 1 on loopback is enough for the single connection enviarRed makes.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { servidor ->
      val ticket = "Mesa 4\nCafé 1,20\n".toByteArray()
      // The send starts before accept, and its promise is awaited only after the received bytes
      // have been read to the end, which is when the module closes its side.
      val envio = impresora.llamarAsync("enviarRed", "127.0.0.1", servidor.localPort, b64(ticket), 3000)
      val impreso = servidor.accept().use { String(it.getInputStream().readBytes()) }
      mostrar(impresora, "enviarRed(…)") { envio.valor() }
      println("La impresora de red recibe: ${impreso.replace("\n", "⏎")}")
    }
    mostrar(impresora, "enviarSerie(\"/dev/ttyNoExiste9\", …)") {
      impresora.llamarAsync("enviarSerie", "/dev/ttyNoExiste9", 9600, b64(byteArrayOf(0x1b, 0x40))).valor()
    }

    // TpvDojo: sin la app de Dojo en este aparato; la impresora del DUO es la de su SDK.
    mostrar(dojo, "paquete()") { dojo.llamar("paquete") }
    mostrar(dojo, "cobrar(1250, …)") { dojo.llamarAsync("cobrar", 1250, "pi_1", "sesion", "casa", "").valor() }
    mostrar(dojo, "duoImpresora()") { dojo.llamarAsync("duoImpresora").valor() }
    mostrar(dojo, "duoImprimir(…)") { dojo.llamarAsync("duoImprimir", b64("Gracias\n".toByteArray())).valor() }

    // Destroying a module ends its work; for TpvRed that stops the server, as TpvRedTest shows
    // with escuchando false.
    for (modulo in listOf(red, impresora, dojo)) {
      modulo.destruir()
      println("${modulo.nombre}: OnDestroy")
    }
  }
}
