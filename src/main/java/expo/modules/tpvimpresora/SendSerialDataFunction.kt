/*
 * Decodes Base64 data and writes it to the serial path ruta at baudios via module.enviarPorSerie;
 * malformed Base64 throws before sending.
 */
package expo.modules.tpvimpresora

import android.util.Base64

private class SendSerialDataFunction(
  private val module: TpvImpresoraModule,
  private val ruta: String,
  private val baudios: Int,
  private val datosBase64: String,
) : () -> Unit {
  override fun invoke(): Unit = module.enviarPorSerie(
    ruta,
    baudios,
    Base64.decode(datosBase64, Base64.DEFAULT),
  )
}
