// Sustituto pequeño de usb-serial-for-android, que los registros de aquí no sirven: solo lo que
// usa SerieDispositivos, sobre la API USB de Android.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection

interface UsbSerialPort {
  fun open(connection: UsbDeviceConnection)

  fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

  /** Bytes leídos, o 0 si no llega nada en timeout ms; IOException si el puerto se pierde. */
  fun read(dest: ByteArray, timeout: Int): Int

  fun write(src: ByteArray, timeout: Int)

  fun close()

  /**
   * Unlike the library, there is no mark or space parity and no 1.5 stop bits.
   */
  companion object {
    const val PARITY_NONE = 0
    const val PARITY_ODD = 1
    const val PARITY_EVEN = 2
    const val STOPBITS_1 = 1
    const val STOPBITS_2 = 2
  }
}
