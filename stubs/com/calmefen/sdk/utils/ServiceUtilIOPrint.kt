// Sustituto del SDK de la impresora integrada del Dojo DUO (un aparato que aquí no hay):
// el servicio de impresión simulado, presente solo mientras el SDK está enlazado.
package com.calmefen.sdk.utils

import com.mobiwire.printraw.PrintIOInterface
import java.util.concurrent.CopyOnWriteArrayList

object ServiceUtilIOPrint {
  /** La impresora simulada: guarda, en orden, cada trozo que se le transmite. */
  class ImpresoraSimulada : PrintIOInterface {
    val trozos = CopyOnWriteArrayList<ByteArray>()

    override fun transmitNew(datos: ByteArray, largo: Int) {
      trozos += datos.copyOf(largo)
    }
  }

  @Volatile
  internal var enlazada: ImpresoraSimulada? = null

  @JvmStatic
  fun getiMyAidlInterface(): PrintIOInterface? = enlazada
}
