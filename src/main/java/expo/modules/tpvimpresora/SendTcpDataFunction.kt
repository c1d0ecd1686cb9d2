package expo.modules.tpvimpresora

import android.util.Base64

import java.net.InetSocketAddress
import java.net.Socket
import java.util.TimerTask

internal class SendTcpDataFunction(
  private val module: TpvImpresoraModule,
  private val host: String,
  private val puerto: Int,
  private val datosBase64: String,
  private val timeoutMs: Int,
) : () -> Unit {
  override fun invoke() {
    val bytes = Base64.decode(datosBase64, Base64.DEFAULT)
    val socket = Socket()
    // Published before connecting, so the module can reach this socket while the send is in
    // progress.
    module.activo = socket
    // Segunda capa: si la conexión o la escritura se quedan colgadas, el
    // temporizador del módulo cierra el socket al doble del timeout.
    val vigilante = object : TimerTask() {
      override fun run() = module.cerrar(socket)
    }
    // Multiplying by 2L keeps the delay in Long, so a large timeoutMs cannot overflow; 3000 ms
    // fires at 6000 ms. A timeoutMs of 0 means no time limit, so there is no timer.
    if (timeoutMs > 0) module.vigilante.schedule(vigilante, timeoutMs * 2L)
    try {
      socket.connect(InetSocketAddress(host, puerto), timeoutMs)
      socket.soTimeout = timeoutMs
      val salida = socket.getOutputStream()
      salida.write(bytes)
      salida.flush()
    } catch (e: Exception) {
      // Every failure, including the timer closing the socket, ends up as this message with the
      // cause attached.
      throw ImpresoraException(
        "No se pudo imprimir en $host:$puerto. Comprueba que la impresora está encendida y en la misma red.",
        e,
      )
    } finally {
      // Si el envío llega a tiempo hay que quitar el temporizador: de lo
      // contrario dispara más tarde sobre un socket ya cerrado.
      vigilante.cancel()
      module.cerrar(socket)
      module.activo = null
    }
  }
}
