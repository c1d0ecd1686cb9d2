/*
 * Decodes Base64 data and sends it over Bluetooth to direccion through module.enviarPorBluetooth.
 */
package expo.modules.tpvimpresora

import android.util.Base64

private class SendBluetoothDataFunction(
  private val module: TpvImpresoraModule,
  private val direccion: String,
  private val datosBase64: String,
) : () -> Unit {
  override fun invoke() {
    // If adaptadorListo throws, nothing is decoded or sent.
    val adaptador = module.adaptadorListo()
    module.enviarPorBluetooth(
      adaptador,
      direccion,
      Base64.decode(datosBase64, Base64.DEFAULT),
    )
  }
}
