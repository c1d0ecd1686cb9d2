/*
 * Decodes Base64 data and sends it to the USB device given by vendorId and productId via
 * module.enviarPorUsb.
 */
package expo.modules.tpvimpresora

import android.util.Base64

private class SendUsbDataFunction(
  private val module: TpvImpresoraModule,
  private val vendorId: Int,
  private val productId: Int,
  private val datosBase64: String,
) : () -> Unit {
  override fun invoke(): Unit = module.enviarPorUsb(
    vendorId,
    productId,
    Base64.decode(datosBase64, Base64.DEFAULT),
  )
}
