/*
 * Opens a serial port through module.dispositivos with the given puerto, baudios, bits, paridad
 * and parada, returning the Int that abrir yields.
 */
package expo.modules.tpvimpresora

private class OpenSerialDeviceFunction(
  private val module: TpvImpresoraModule,
  private val puerto: String,
  private val baudios: Int,
  private val bits: Int,
  private val paridad: String,
  private val parada: Int,
) : () -> Int {
  override fun invoke(): Int = module.dispositivos.abrir(puerto, baudios, bits, paridad, parada)
}
