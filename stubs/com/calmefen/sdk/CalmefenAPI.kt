// Sustituto del SDK de la impresora integrada del Dojo DUO (un aparato que aquí no hay):
// init enlaza el servicio de impresión simulado y unbind lo suelta.
package com.calmefen.sdk

import android.content.Context
import com.calmefen.sdk.utils.ServiceUtilIOPrint

object CalmefenAPI {
  @JvmStatic
  fun init(context: Context) {
    ServiceUtilIOPrint.enlazada = ServiceUtilIOPrint.ImpresoraSimulada()
  }

  @JvmStatic
  fun unbind(context: Context) {
    ServiceUtilIOPrint.enlazada = null
  }
}
