/*
 * Robolectric shadow of UsbDeviceConnection. It records bulk OUT bytes and control-request
 * payloads in static state shared by every connection and test. It also remembers the last
 * connection that claimed an interface, so a test can push incoming data into it.
 */
package expo.modules.tpvimpresora

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream

/** La conexión USB de Robolectric, que además guarda lo que sale por bulk OUT y por control y recuerda la última reclamada. */
@Implements(UsbDeviceConnection::class)
class ConexionUsbGrabada : ShadowUsbDeviceConnection() {
  @Implementation
  override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
    ultima = this
    return super.claimInterface(intf, force)
  }

  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    // The buffer is locked because the module may write from another thread. Reporting the full
    // length means a sender never needs a second call.
    synchronized(salida) { salida.write(buffer, offset, length) }
    return length
  }

  @Implementation
  override fun controlTransfer(tipo: Int, peticion: Int, valor: Int, indice: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
    if (buffer != null) controles += buffer.copyOf(length)
    return length
  }

  companion object {
    val controles = java.util.concurrent.CopyOnWriteArrayList<ByteArray>()

    val salida = ByteArrayOutputStream()

    @Volatile
    var ultima: ConexionUsbGrabada? = null

    /**
     * Returns what was written and empties the buffer; tests call it first to drop output left by
     * earlier tests.
     */
    fun enviados(): ByteArray = synchronized(salida) { salida.toByteArray().also { salida.reset() } }
  }
}
