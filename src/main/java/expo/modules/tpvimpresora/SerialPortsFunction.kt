/*
 * Scans /dev for serial tty nodes and reports each one's absolute path and whether it is both
 * readable and writable.
 */
package expo.modules.tpvimpresora

import java.io.File

internal object SerialPortsFunction : () -> List<Map<String, Any>> {
  override fun invoke(): List<Map<String, Any>> {
    // Matches ttyS0 or ttyUSB12, but not ttyS or tty0.
    val patron = Regex("^tty(S|MT|HS|HSL|AMA|USB|ACM|WCH|XRUSB)\\d+$")
    // A null listing becomes an empty list; the numeric-suffix sort puts ttyS2 before ttyS10.
    return File("/dev").listFiles()
      .orEmpty()
      .filter { patron.matches(it.name) }
      .sortedWith(compareBy({ it.name.trimEnd { c -> c.isDigit() } }, { it.name.takeLastWhile(Char::isDigit).toIntOrNull() ?: 0 }))
      .map {
        mapOf(
          "ruta" to it.absolutePath,
          "accesible" to (it.canRead() && it.canWrite()),
        )
      }
  }
}
