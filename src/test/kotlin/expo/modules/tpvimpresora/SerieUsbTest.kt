/*
 * Tests serial over USB adapters registered in Robolectric's UsbManager. There is one CDC-ACM
 * adapter and one printer-class device that must not be listed. The bytes the module writes and
 * the control requests it sends are read back from ConexionUsbGrabada. Incoming data is pushed
 * into the connection it last recorded.
 */
package expo.modules.tpvimpresora

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import expo.modules.kotlin.Anfitrion
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Adaptadores USB serie CDC-ACM en el UsbManager de Robolectric. */
@RunWith(RobolectricTestRunner::class)
class SerieUsbTest {
  private val impresora = Anfitrion(TpvImpresoraModule(), RuntimeEnvironment.getApplication())
  private val eventos = LinkedBlockingQueue<Pair<String, Map<String, Any?>?>>()

  /**
   * Subclass 2 on the communications interface is the ACM subclass. The adapter's bulk IN endpoint
   * carries at most 5 bytes per packet, enough for the 5-byte "adios" in a single read.
   */
  init {
    impresora.alEvento = { nombre, datos -> eventos += nombre to datos }
    // Un adaptador CDC-ACM (comunicaciones + datos) y una impresora, que no lo es.
    dispositivoUsb(
      0x2341, 0x0043,
      interfazUsb(0, UsbConstants.USB_CLASS_COMM, 2, UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)),
      interfazUsb(1, UsbConstants.USB_CLASS_CDC_DATA, 0, bulk(UsbConstants.USB_DIR_OUT, 64), bulk(UsbConstants.USB_DIR_IN, 5)),
    )
    dispositivoUsb(0x0416, 0x5011, interfazUsb(0, 7, 1, bulk(UsbConstants.USB_DIR_OUT, 64)))
  }

  @After
  fun cerrar() = impresora.destruir()

  @Test
  fun listaSoloLosAdaptadoresCdcAcm() {
    // The id carries vendor and product in decimal (0x2341 is 9025 and 0x0043 is 67), and the
    // printer-class device is left out.
    assertEquals(
      listOf(mapOf("id" to "usb:9025:67", "nombre" to "USB · Meltalia Prueba")),
      impresora.llamarAsync("serieAdaptadoresUsb").valor(),
    )
  }

  @Test
  fun conexionUsbEscribeRecibeYSeCierra() {
    val id = impresora.llamarAsync("serieAbrir", "usb:9025:67", 9600, 7, "even", 2).valor()
    // SET_LINE_CODING: 9600 baudios en little endian, 2 bits de parada, paridad par, 7 bits.
    assertArrayEquals(byteArrayOf(0x80.toByte(), 0x25, 0, 0, 2, 2, 7), ConexionUsbGrabada.controles.last())
    // Drops output left by earlier tests so that only this write is checked.
    ConexionUsbGrabada.enviados()
    assertNull(impresora.llamarAsync("serieEscribir", id, b64("hola")).valor())
    assertArrayEquals("hola".toByteArray(), ConexionUsbGrabada.enviados())

    ConexionUsbGrabada.ultima!!.writeIncomingData("adios".toByteArray())
    assertEquals("serieDatos" to mapOf("id" to id, "datos" to b64("adios")), eventos.poll(5, TimeUnit.SECONDS))

    assertNull(impresora.llamarAsync("serieCerrar", id).valor())
    assertEquals("El puerto ya está cerrado.", impresora.rechazo("serieEscribir", id, b64("x")))
    // Closing on request emits no further event.
    assertNull(eventos.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test
  fun adaptadorQueNoEstaSeRechaza() {
    assertEquals(
      "No se encuentra el adaptador USB. Comprueba que está enchufado.",
      impresora.rechazo("serieAbrir", "usb:1:2", 9600, 8, "none", 1),
    )
  }
}
