/*
 * Closes the device that module.dispositivos keeps under the given id.
 */
package expo.modules.tpvimpresora

private class CloseDeviceFunction(private val module: TpvImpresoraModule, private val id: Int) :
  () -> Unit {
  override fun invoke(): Unit = module.dispositivos.cerrar(id)
}
