/*
 * Returns the USB adapter maps that module.dispositivos.adaptadoresUsb produces, unchanged.
 */
package expo.modules.tpvimpresora

private class UsbAdaptersFunction(private val module: TpvImpresoraModule) :
  () -> List<Map<String, Any>> {
  override fun invoke(): List<Map<String, Any>> = module.dispositivos.adaptadoresUsb()
}
