/*
 * Tests TpvImpresoraModule's orientation, network, Bluetooth, USB and serial-port listing against
 * Robolectric shadows. It also declares helpers that the other tpvimpresora tests reuse.
 * dispositivoUsb, interfazUsb and bulk build a UsbDevice and register it with the shadow
 * UsbManager. rechazo awaits a promise that must fail and returns its message. The module here
 * also gets an Activity, so orientacion has one to change.
 */
package expo.modules.tpvimpresora

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.util.Base64
import expo.modules.kotlin.Anfitrion
import expo.modules.kotlin.exception.CodedException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.util.UUID

/** Un dispositivo USB para el UsbManager de Robolectric, con las interfaces dadas. */
fun dispositivoUsb(vendorId: Int, productId: Int, vararg interfaces: UsbInterface): UsbDevice {
  val configuracion = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(interfaces) }
  // UsbDevice.Builder.build needs a serial reader; this one always answers "1".
  val serie = object : IUsbSerialReader.Stub() {
    override fun getSerial(paquete: String?) = "1"
  }
  return UsbDevice.Builder("/dev/bus/usb/001/$productId", vendorId, productId, 0, 0, 0, "Meltalia", "Prueba", "1.0",
    arrayOf(configuracion), null, false, false, false, false, false).build(serie).also {
    // The second argument, true, registers the device with permission already granted, which is
    // why usbDispositivos reports conPermiso true.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(it, true)
  }
}

fun interfazUsb(id: Int, clase: Int, subclase: Int, vararg endpoints: UsbEndpoint) =
  UsbInterface(id, 0, "", clase, subclase, 0).apply { setEndpoints(endpoints) }

/**
 * The address is the direction ORed with endpoint number 1, so OUT (0x00) gives 0x01 and IN (0x80)
 * gives 0x81; the polling interval is 0.
 */
fun bulk(direccion: Int, paquete: Int) = UsbEndpoint(direccion or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, paquete, 0)

/** El mensaje con que se rechaza la promesa de una AsyncFunction. */
fun Anfitrion.rechazo(nombre: String, vararg argumentos: Any?): String? =
  assertThrows(CodedException::class.java) { llamarAsync(nombre, *argumentos).valor() }.message

fun b64(texto: String): String = Base64.encodeToString(texto.toByteArray(), Base64.NO_WRAP)

@RunWith(RobolectricTestRunner::class)
class TpvImpresoraTest {
  private val app = RuntimeEnvironment.getApplication()
  private val actividad = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val impresora = Anfitrion(TpvImpresoraModule(), app, actividad)

  @After
  fun cerrar() = impresora.destruir()

  @Test
  fun orientacionCambiaLaDeLaActividad() {
    impresora.llamar("orientacion", "horizontal")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, actividad.requestedOrientation)
    impresora.llamar("orientacion", "vertical")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, actividad.requestedOrientation)
    // Any other value returns null and resets the activity to SCREEN_ORIENTATION_UNSPECIFIED.
    assertNull(impresora.llamar("orientacion", "otra"))
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, actividad.requestedOrientation)
  }

  @Test
  fun enviarRedLlevaLosBytesALaImpresora() {
    ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { servidor ->
      servidor.soTimeout = 10_000 // si no llega la conexión, la prueba falla en vez de esperar siempre
      // 0 es sin límite de tiempo.
      for (timeoutMs in listOf(3000, 0)) {
        val promesa = impresora.llamarAsync("enviarRed", "127.0.0.1", servidor.localPort, b64("TICKET\n"), timeoutMs)
        // readBytes ends only when the module closes the socket, so the whole ticket has arrived
        // before the promise is checked.
        val recibido = servidor.accept().use { it.getInputStream().readBytes() }
        assertNull(promesa.valor())
        assertEquals("TICKET\n", String(recibido))
      }
    }
    // The port comes from a socket that is closed at once, so nothing listens on it and the send
    // is rejected with the message below.
    val libre = ServerSocket(0).use { it.localPort }
    assertEquals(
      "No se pudo imprimir en 127.0.0.1:$libre. Comprueba que la impresora está encendida y en la misma red.",
      impresora.rechazo("enviarRed", "127.0.0.1", libre, b64("x"), 1000),
    )
  }

  @Test
  fun bluetoothPideElPermisoListaLasEmparejadasYEnvia() {
    // Until BLUETOOTH_CONNECT is granted, bluetoothPermitido is false and listing the paired
    // devices is rejected.
    assertEquals(false, impresora.llamarAsync("bluetoothPermitido").valor())
    assertEquals("Falta el permiso de dispositivos cercanos (Bluetooth).", impresora.rechazo("bluetoothEmparejadas"))

    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val adaptador = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adaptador).setEnabled(true)
    val emparejada = adaptador.getRemoteDevice("00:11:22:AA:BB:CC")
    shadowOf(emparejada).setName("Impresora BT")
    shadowOf(adaptador).setBondedDevices(setOf(emparejada, adaptador.getRemoteDevice("00:11:22:AA:BB:CD")))
    assertEquals(true, impresora.llamarAsync("bluetoothPermitido").valor())
    // The second paired device has no name, so nombre falls back to its address.
    assertEquals(
      listOf(mapOf("nombre" to "Impresora BT", "direccion" to "00:11:22:AA:BB:CC"), mapOf("nombre" to "00:11:22:AA:BB:CD", "direccion" to "00:11:22:AA:BB:CD")),
      impresora.llamarAsync("bluetoothEmparejadas").valor(),
    )

    // The address is given in lower case and still reaches the paired device, whose address is
    // upper case.
    assertNull(impresora.llamarAsync("enviarBluetooth", "00:11:22:aa:bb:cc", b64("BT\n")).valor())
    val socket = emparejada.createRfcommSocketToServiceRecord(UUID.randomUUID())
    assertEquals("BT\n", String(shadowOf(socket).outputStreamSink.readNBytes(3)))
    assertEquals("Dirección Bluetooth no válida.", impresora.rechazo("enviarBluetooth", "no-es-una-direccion", b64("x")))
  }

  @Test
  fun usbListaElDispositivoYEnviaPorSuBulkOut() {
    // Interface class 7 is the USB printer class, which is why esImpresora is true; nombre joins
    // the manufacturer and product strings.
    dispositivoUsb(0x0416, 0x5011, interfazUsb(0, 7, 1, bulk(UsbConstants.USB_DIR_OUT, 64)))
    assertEquals(
      listOf(mapOf("vendorId" to 0x0416, "productId" to 0x5011, "nombre" to "Meltalia Prueba", "esImpresora" to true, "conPermiso" to true)),
      impresora.llamarAsync("usbDispositivos").valor(),
    )

    ConexionUsbGrabada.enviados()
    val ticket = "A".repeat(64)
    assertNull(impresora.llamarAsync("enviarUsb", 0x0416, 0x5011, b64(ticket)).valor())
    // A 64-byte ticket exactly fills one packet of the 64-byte bulk OUT endpoint, and the recorder
    // then also holds a trailing zero byte; the 5-byte ticket gets none.
    assertArrayEquals(ticket.toByteArray() + 0, ConexionUsbGrabada.enviados())
    assertNull(impresora.llamarAsync("enviarUsb", 0x0416, 0x5011, b64("corto")).valor())
    assertArrayEquals("corto".toByteArray(), ConexionUsbGrabada.enviados())

    assertEquals(
      "No se encuentra la impresora USB. Comprueba que está enchufada y encendida.",
      impresora.rechazo("enviarUsb", 1, 2, b64("x")),
    )
  }

  @Test
  fun puertosSerieDaLosDeDevEnOrden() {
    val patron = Regex("tty(S|MT|HS|HSL|AMA|USB|ACM|WCH|XRUSB)\\d+")
    // Sorts by name without its digits and then by number, so ttyS2 comes before ttyS10. The
    // expected list comes from the host's /dev and may be empty.
    val esperados = File("/dev").list()!!.filter { patron.matches(it) }
      .sortedWith(compareBy({ it.trimEnd(Char::isDigit) }, { it.takeLastWhile(Char::isDigit).toInt() }))
    @Suppress("UNCHECKED_CAST")
    val puertos = impresora.llamarAsync("puertosSerie").valor() as List<Map<String, Any>>
    assertEquals(esperados.map { "/dev/$it" }, puertos.map { it["ruta"] })
  }
}
