// Sustituto del SDK de la impresora integrada del Dojo DUO (un aparato que aquí no hay):
// el estado de la impresora simulada. Lista, salvo que una prueba ponga sin papel (0) o
// demasiado caliente (16, 17).
package com.calmefen.sdk.printer

object CsPrinter {
  const val LISTA = 1

  @Volatile
  var estadoSimulado = LISTA

  @JvmStatic
  fun getPrinterStatus(): Int = estadoSimulado
}
