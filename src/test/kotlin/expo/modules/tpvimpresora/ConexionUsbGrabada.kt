package expo.modules.tpvimpresora

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream

/** La conexión USB de Robolectric, que además guarda lo que sale por bulk OUT y recuerda la última reclamada. */
@Implements(UsbDeviceConnection::class)
class ConexionUsbGrabada : ShadowUsbDeviceConnection() {
  @Implementation
  override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
    ultima = this
    return super.claimInterface(intf, force)
  }

  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    synchronized(salida) { salida.write(buffer, offset, length) }
    return length
  }

  companion object {
    val salida = ByteArrayOutputStream()

    @Volatile
    var ultima: ConexionUsbGrabada? = null

    fun enviados(): ByteArray = synchronized(salida) { salida.toByteArray().also { salida.reset() } }
  }
}
