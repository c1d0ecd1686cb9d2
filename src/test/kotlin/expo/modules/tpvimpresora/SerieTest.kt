/*
 * Tests the serial paths of TpvImpresoraModule on real pseudo-terminals. socat links two ptys; the
 * module opens the first, and the test reads and writes the second. Module events go into a queue
 * so each test can wait for them with a timeout. socat must be installed on the host.
 */
package expo.modules.tpvimpresora

import expo.modules.kotlin.Anfitrion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Puertos serie de verdad: un par de pty de socat, uno para el módulo y el otro para la prueba. */
@RunWith(RobolectricTestRunner::class)
class SerieTest {
  private val socat = ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").start()
  /**
   * With -d -d, socat prints a "PTY is <path>" line on stderr for each end; the first path found
   * goes to the module, the second to the test.
   */
  private val ptys = socat.errorStream.bufferedReader().let { salida ->
    List(2) { Regex("PTY is (\\S+)").find(generateSequence { salida.readLine() }.first { "PTY is" in it })!!.groupValues[1] }
  }
  private val impresora = Anfitrion(TpvImpresoraModule(), RuntimeEnvironment.getApplication())
  private val eventos = LinkedBlockingQueue<Pair<String, Map<String, Any?>?>>()

  init {
    impresora.alEvento = { nombre, datos -> eventos += nombre to datos }
  }

  // readNBytes de Java 17 busca la longitud del fichero, y un tty no la tiene.
  private fun leer(extremo: FileInputStream, n: Int) = String(ByteArray(n).also { DataInputStream(extremo).readFully(it) })

  @After
  fun cerrar() {
    impresora.destruir()
    socat.destroy()
  }

  @Test
  fun enviarSerieLlegaAlOtroExtremo() {
    // enviarSerie opens the port, writes the bytes and resolves with null; the test's end receives
    // exactly those six bytes.
    FileInputStream(ptys[1]).use { otro ->
      assertNull(impresora.llamarAsync("enviarSerie", ptys[0], 9600, b64("SERIE\n")).valor())
      assertEquals("SERIE\n", leer(otro, 6))
    }
    assertEquals(
      "No existe el puerto /dev/ttyNoExiste9 en este equipo. Prueba otro (ttyS1, ttyS2, ttyS3, ttyS4…).",
      impresora.rechazo("enviarSerie", "/dev/ttyNoExiste9", 9600, b64("x")),
    )
  }

  @Test
  fun conexionAbiertaEscribeLeeSePierdeYSeCierra() {
    val otroLee = FileInputStream(ptys[1])
    val otroEscribe = FileOutputStream(ptys[1])
    // serieAbrir resolves with an id that the later calls take and that the events carry.
    val id = impresora.llamarAsync("serieAbrir", ptys[0], 115200, 8, "even", 1).valor()
    impresora.llamarAsync("serieEscribir", id, b64("hola")).valor()
    assertEquals("hola", leer(otroLee, 4))

    otroEscribe.write("adios".toByteArray())
    val (nombre, datos) = eventos.poll(5, TimeUnit.SECONDS)!!
    assertEquals("serieDatos" to mapOf("id" to id, "datos" to b64("adios")), nombre to datos)

    // Se va el otro extremo de la línea: socat cierra los dos pty.
    socat.destroy()
    otroLee.close()
    otroEscribe.close()
    // The open connection reports the vanished line as seriePerdida, with the path of the module's
    // pty in the message.
    assertEquals("seriePerdida" to mapOf("id" to id, "motivo" to "Se ha perdido el puerto ${ptys[0]}."), eventos.poll(5, TimeUnit.SECONDS))
    // The loss is reported only once: no second event follows within half a second.
    assertNull(eventos.poll(500, TimeUnit.MILLISECONDS))

    // After the loss the id counts as closed, so writing to it is rejected.
    assertEquals("El puerto ya está cerrado.", impresora.rechazo("serieEscribir", id, b64("x")))
  }

  @Test
  fun serieCerrarTerminaLaConexion() {
    val id = impresora.llamarAsync("serieAbrir", ptys[0], 9600, 8, "none", 2).valor()
    assertNull(impresora.llamarAsync("serieCerrar", id).valor())
    assertEquals("El puerto ya está cerrado.", impresora.rechazo("serieEscribir", id, b64("x")))
    // Closing on request emits no seriePerdida.
    assertNull(eventos.poll(500, TimeUnit.MILLISECONDS))
  }
}
