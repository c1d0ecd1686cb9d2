/*
 * Gets the adapter from module.adaptadorListo, then returns module.emparejadas for that adapter.
 */
package expo.modules.tpvimpresora

private class PairedDevicesFunction(private val module: TpvImpresoraModule) : () -> List<Map<String, Any>> {
  override fun invoke(): List<Map<String, Any>> = module.emparejadas(module.adaptadorListo())
}
