/*
 * Decodes Base64 data and writes it through module.dispositivos to the device kept under id.
 */
package expo.modules.tpvimpresora

import android.util.Base64

private class WriteSerialDeviceFunction(
  private val module: TpvImpresoraModule,
  private val id: Int,
  private val datosBase64: String,
) : () -> Unit {
  override fun invoke(): Unit = module.dispositivos.escribir(
    id,
    Base64.decode(datosBase64, Base64.DEFAULT),
  )
}
