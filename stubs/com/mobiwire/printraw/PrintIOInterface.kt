// Sustituto del SDK de la impresora integrada del Dojo DUO (un aparato que aquí no hay):
// la interfaz del servicio que recibe los bytes en crudo.
package com.mobiwire.printraw

interface PrintIOInterface {
  fun transmitNew(datos: ByteArray, largo: Int)
}
