// Sustituto pequeño de usb-serial-for-android, que los registros de aquí no sirven: el adaptador
// CDC-ACM. Reclama sus dos interfaces, fija la codificación de línea con la petición de la clase y
// mueve los bytes por los endpoints bulk IN y OUT.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeoutException

class CdcAcmSerialDriver(val device: UsbDevice) {
  val ports: List<UsbSerialPort> = listOf(Puerto())

  private inner class Puerto : UsbSerialPort {
    private var conexion: UsbDeviceConnection? = null
    private val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
    private val control = interfaces.first { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
    private val datos = interfaces.first { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
    private val entrada = endpoint(datos, UsbConstants.USB_DIR_IN)
    private val salida = endpoint(datos, UsbConstants.USB_DIR_OUT)

    // La lectura va por una petición asíncrona; si vence el plazo, sigue en cola para la próxima.
    private var pedido: UsbRequest? = null
    private var enCola: ByteBuffer? = null

    // The library's open throws IOException when the port is already open; this stub has no such
    // check.
    override fun open(connection: UsbDeviceConnection) {
      if (!connection.claimInterface(control, true) || !connection.claimInterface(datos, true)) {
        throw IOException("No se pudieron reclamar las interfaces del adaptador.")
      }
      conexion = connection
      pedido = UsbRequest().apply { if (!initialize(connection, entrada)) throw IOException("No se pudo preparar la lectura.") }
      // DTR y RTS activos.
      peticionDeClase(SET_CONTROL_LINE_STATE, 0x03, null)
    }

    // Unlike usb-serial-for-android, which throws IllegalArgumentException for a baud rate, data
    // bits, stop bits or parity it does not accept, this stub checks nothing. It also sends
    // stop-bits code 0 for 1.5 stop bits, where the library sends 1.
    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
      val codificacion = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(baudRate)
        .put((if (stopBits == UsbSerialPort.STOPBITS_2) 2 else 0).toByte())
        .put(parity.toByte())
        .put(dataBits.toByte())
        .array()
      peticionDeClase(SET_LINE_CODING, 0, codificacion)
    }

    override fun read(dest: ByteArray, timeout: Int): Int {
      val c = abierta()
      val buffer = enCola ?: ByteBuffer.allocate(minOf(dest.size, entrada.maxPacketSize)).also {
        if (pedido?.queue(it) != true) throw IOException("Se ha perdido el adaptador.")
        enCola = it
      }
      try {
        c.requestWait(timeout.toLong()) ?: throw IOException("Se ha perdido el adaptador.")
      } catch (e: TimeoutException) {
        return 0
      }
      enCola = null
      System.arraycopy(buffer.array(), 0, dest, 0, buffer.position())
      return buffer.position()
    }

    override fun write(src: ByteArray, timeout: Int) {
      var enviados = 0
      while (enviados < src.size) {
        val n = abierta().bulkTransfer(salida, src, enviados, src.size - enviados, timeout)
        if (n <= 0) throw IOException("No se pudo escribir en el adaptador.")
        enviados += n
      }
    }

    override fun close() {
      val c = conexion ?: throw IOException("El puerto ya está cerrado.")
      conexion = null
      pedido?.close()
      pedido = null
      enCola = null
      c.releaseInterface(datos)
      c.releaseInterface(control)
      c.close()
    }

    private fun abierta() = conexion ?: throw IOException("El puerto está cerrado.")

    private fun peticionDeClase(peticion: Int, valor: Int, datos: ByteArray?) {
      val r = abierta().controlTransfer(PETICION_DE_CLASE, peticion, valor, control.id, datos, datos?.size ?: 0, 5000)
      if (r < 0) throw IOException("El adaptador no acepta la petición $peticion.")
    }
  }

  private fun endpoint(i: UsbInterface, direccion: Int): UsbEndpoint =
    (0 until i.endpointCount).map { i.getEndpoint(it) }
      .first { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direccion }

  companion object {
    internal const val SUBCLASE_ACM = 2
    private const val PETICION_DE_CLASE = 0x21
    private const val SET_LINE_CODING = 0x20
    private const val SET_CONTROL_LINE_STATE = 0x22
  }
}
