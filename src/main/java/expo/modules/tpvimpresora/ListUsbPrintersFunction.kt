/*
 * Lists the attached USB devices for which module.salidaUsb returns non-null, as maps of name,
 * vendor id, product id and printer flag.
 */
package expo.modules.tpvimpresora

private class ListUsbPrintersFunction(private val module: TpvImpresoraModule) :
  () -> List<Map<String, Any>> {
  override fun invoke(): List<Map<String, Any>> = module.usb().deviceList.values
    .filter { module.salidaUsb(it) != null }
    .sortedBy { if (module.esImpresora(it)) 0 else 1 }
    .map {
      mapOf(
        "nombre" to module.nombreUsb(it),
        "vendorId" to it.vendorId,
        "productId" to it.productId,
        "impresora" to module.esImpresora(it),
      )
    }
}
