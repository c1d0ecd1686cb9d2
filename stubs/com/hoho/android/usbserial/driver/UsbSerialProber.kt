// Sustituto pequeño de usb-serial-for-android, que los registros de aquí no sirven: busca los
// adaptadores de la clase estándar CDC-ACM entre los dispositivos USB conectados.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class UsbSerialProber private constructor() {
  /**
   * Finds only CDC-ACM devices; the library's default prober also matches FTDI, CP21xx, CH34x and
   * Prolific chips.
   */
  fun findAllDrivers(manager: UsbManager): List<CdcAcmSerialDriver> =
    manager.deviceList.values.filter(::esCdcAcm).map(::CdcAcmSerialDriver)

  // Una interfaz de comunicaciones ACM y otra de datos CDC.
  private fun esCdcAcm(d: UsbDevice): Boolean {
    val interfaces = (0 until d.interfaceCount).map { d.getInterface(it) }
    return interfaces.any { it.interfaceClass == UsbConstants.USB_CLASS_COMM && it.interfaceSubclass == CdcAcmSerialDriver.SUBCLASE_ACM } &&
      interfaces.any { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
  }

  companion object {
    @JvmStatic
    fun getDefaultProber() = UsbSerialProber()
  }
}
