// Sustituto del SDK de la impresora integrada del Dojo DUO (un aparato que aquí no hay):
// el servicio de estado de la impresora simulada.
package com.calmefen.sdk.utils

import android.content.Context

object PrinterServiceUtil {
  @JvmStatic
  fun getPrinterService(): Any? = ServiceUtilIOPrint.enlazada

  @JvmStatic
  fun unbindRemoteService(context: Context) {
    ServiceUtilIOPrint.enlazada = null
  }
}
