/*
 * Keeps a registry of open serial connections keyed by an integer id. Each connection is either a
 * Linux device path opened through the native Serie functions or the first port of a USB serial
 * adapter. abrir picks the kind from the "usb:" prefix, stores the resulting Conexion, and
 * escribir and cerrar later look it up by id. Every connection starts a daemon reader thread that
 * polls in 200 ms steps and sends received bytes as Base64 in "serieDatos" events. On a read error
 * the reader removes the connection and sends "seriePerdida". A per-connection AtomicBoolean lets
 * cerrar stop the reader and lets the reader tell a deliberate close from a lost port.
 */
package expo.modules.tpvimpresora

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import android.util.Base64
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Puertos serie: los `/dev/...` del equipo, abiertos por JNI ([Serie]), y los
 * adaptadores USB serie vía usb-serial-for-android.
 *
 * Los eventos vuelven por [emitir] con el nombre del evento y su mapa. La
 * conexión perdida se avisa con un `motivo` legible.
 */
class SerieDispositivos(
    private val usb: () -> UsbManager,
    /**
     * Pide permiso para usar el dispositivo USB; el texto es el error que se
     * da si no se concede.
     */
    private val permisoUsb: (UsbManager, UsbDevice, String) -> Unit,
    private val emitir: (evento: String, datos: Map<String, Any>) -> Unit
) {
    /**
     * Shared shape of both port kinds: abrirTty and abrirUsb return anonymous implementations, and
     * the id-based methods below only dispatch to them.
     */
    interface Conexion {
        fun escribir(datos: ByteArray)
        fun cerrar()
    }

    /**
     * Written by caller threads and by reader threads in perdida, hence a concurrent map;
     * whichever side removes an entry first is the one that closes it.
     */
    private val conexiones = ConcurrentHashMap<Int, Conexion>()
    /**
     * Ids start at 1 and are never reused; an id is taken even when the open then fails.
     */
    private val siguiente = AtomicInteger(1)

    /** Adaptadores USB serie conectados. */
    fun adaptadoresUsb(): List<Map<String, Any>> =
        UsbSerialProber.getDefaultProber().findAllDrivers(usb()).map { driver ->
            val device = driver.device
            // manufacturerName/productName requieren el permiso de dispositivo y
            // pueden lanzar SecurityException.
            val descripcion = try {
                listOfNotNull(device.manufacturerName, device.productName)
                    .joinToString(" ").trim()
            } catch (e: SecurityException) {
                ""
            }
            // The id has the shape abrirUsb parses back. Two adapters with the same vendor and
            // product get the same id, and abrirUsb takes the first one the prober returns.
            mapOf(
                "id" to "usb:${device.vendorId}:${device.productId}",
                "nombre" to "USB · ${descripcion.ifEmpty { driver.javaClass.simpleName.removeSuffix("SerialDriver") }}"
            )
        }

    /** Abre un puerto (por nombre o `usb:vid:pid`) y devuelve su id. */
    fun abrir(puerto: String, baudios: Int, bits: Int, paridad: String, parada: Int): Int {
        val id = siguiente.getAndIncrement()
        // Any text other than "odd" or "even" means no parity, so an unknown value opens without
        // parity instead of failing.
        val paridadN = when (paridad) {
            "odd" -> 1
            "even" -> 2
            else -> 0
        }
        val conexion = if (puerto.startsWith("usb:")) {
            abrirUsb(id, puerto, baudios, bits, paridadN, parada)
        } else {
            abrirTty(id, puerto, baudios, bits, paridadN, parada)
        }
        // Reached only after the opener returned; if it throws, nothing is registered.
        conexiones[id] = conexion
        return id
    }

    /**
     * Runs on the caller's thread and can block for up to 3000 ms in either port kind.
     */
    fun escribir(id: Int, datos: ByteArray) {
        // An unknown id, or one already removed by cerrar or perdida, gives this error.
        val conexion = conexiones[id]
            ?: throw ImpresoraException("El puerto ya está cerrado.")
        conexion.escribir(datos)
    }

    fun cerrar(id: Int) {
        // Removing before closing means a second cerrar, or a perdida running at the same time,
        // finds nothing and does nothing.
        conexiones.remove(id)?.cerrar()
    }

    fun cerrarTodo() {
        // Works on a copy of the ids, because cerrar removes entries while the loop runs.
        conexiones.keys.toList().forEach { cerrar(it) }
    }

    /** Quita la conexión del registro y avisa una sola vez. */
    private fun perdida(id: Int, motivo: String) {
        // If cerrar already took the entry, the reader ends without an event, so each connection
        // reports its loss at most once.
        val conexion = conexiones.remove(id) ?: return
        try {
            // Here cerrar runs on the reader thread itself, so it skips the join; close errors are
            // dropped because the port already counts as lost.
            conexion.cerrar()
        } catch (e: Exception) {
        }
        emitir("seriePerdida", mapOf("id" to id, "motivo" to motivo))
    }

    /**
     * Only the first read bytes of the reused 1024-byte buffer are encoded. For example, read = 3
     * gives 4 Base64 characters with no line break.
     */
    private fun datos(id: Int, chunk: ByteArray, read: Int) {
        emitir(
            "serieDatos",
            mapOf(
                "id" to id,
                "datos" to Base64.encodeToString(chunk, 0, read, Base64.NO_WRAP)
            )
        )
    }

    private fun abrirTty(
        id: Int, ruta: String,
        baudios: Int, bits: Int, paridad: Int, parada: Int
    ): Conexion {
        // La ruta llega al SO: sólo rutas bajo /dev y sin "..".
        if (!ruta.matches(Regex("^/dev/[A-Za-z0-9_./-]+$")) || ruta.contains("..")) {
            throw ImpresoraException("Puerto no válido: elige uno de la lista (/dev/ttyS1…).")
        }
        // A missing native library or function shows up as UnsatisfiedLinkError, which is turned
        // into a message asking to update the app.
        val fd = try {
            Serie.abrirConfigurado(ruta, baudios, bits, paridad, parada)
        } catch (e: UnsatisfiedLinkError) {
            throw ImpresoraException(
                "Esta versión de la app no puede usar el puerto serie. Actualízala.",
                e
            )
        }
        if (fd < 0) {
            // The native side returns -errno, so for example -16 becomes errno 16 and the "in use
            // by another app" message.
            val errno = -fd
            throw ImpresoraException(
                when (errno) {
                    // EPERM/EACCES: el sistema no deja abrir el puerto.
                    1, 13 ->
                        "Android no deja usar $ruta. Prueba otro puerto o un adaptador USB."
                    2 -> "No existe el puerto $ruta en este equipo."
                    16 -> "El puerto $ruta lo está usando otra aplicación."
                    22 -> "Ajustes no admitidos en $ruta: revisa velocidad, bits y paridad."
                    else -> "No se pudo abrir $ruta (error $errno)."
                }
            )
        }
        // The ParcelFileDescriptor takes ownership of the descriptor, so closing pfd in cerrar
        // closes it; the reader and the writer keep using the raw number.
        val pfd = ParcelFileDescriptor.adoptFd(fd)
        val cerrado = AtomicBoolean(false)
        val lector = Thread({
            val chunk = ByteArray(1024)
            while (!cerrado.get()) {
                val leidos = Serie.leer(fd, chunk, 200) // vuelve cada 200 ms para ver `cerrado`
                when {
                    leidos > 0 -> datos(id, chunk, leidos)
                    leidos < 0 -> {
                        // A read error that comes after cerrado was set is expected during close
                        // and is not reported.
                        if (!cerrado.get()) perdida(id, "Se ha perdido el puerto $ruta.")
                        return@Thread
                    }
                }
            }
        }, "tpv-serie-$id").apply {
            // As a daemon, a reader still waiting in a read does not keep the process alive.
            isDaemon = true
            start()
        }
        return object : Conexion {
            override fun escribir(datos: ByteArray) {
                // The native call returns a negative -errno on failure; errno 110 gets the "does
                // not respond" message.
                val total = Serie.escribir(fd, datos, 3000)
                if (total < 0) {
                    val errno = -total
                    throw ImpresoraException(
                        if (errno == 110) "El dispositivo de $ruta no responde."
                        else "No se pudo escribir en $ruta (error $errno)."
                    )
                }
            }

            override fun cerrar() {
                cerrado.set(true)
                // When perdida closes from the reader itself, joining its own thread would only
                // wait out the 1000 ms timeout.
                if (Thread.currentThread() != lector) {
                    lector.join(1000) // espera al lector antes de cerrar el fd
                }
                try {
                    pfd.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun abrirUsb(
        id: Int, puerto: String,
        baudios: Int, bits: Int, paridad: Int, parada: Int
    ): Conexion {
        // usb:<vendorId>:<productId> (formato de adaptadoresUsb).
        val partes = puerto.split(":")
        // For example, "usb:1027:24577" gives vendor 1027 and product 24577; a malformed id gives
        // null, which matches no device.
        val vendor = partes.getOrNull(1)?.toIntOrNull()
        val product = partes.getOrNull(2)?.toIntOrNull()
        val manager = usb()
        val driver = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
            .firstOrNull { it.device.vendorId == vendor && it.device.productId == product }
            ?: throw ImpresoraException("No se encuentra el adaptador USB. Comprueba que está enchufado.")
        // openDevice sin permiso devuelve null y sin aviso: pedirlo antes.
        permisoUsb(
            manager,
            driver.device,
            "Sin permiso para usar el adaptador USB. Vuelve a intentarlo y pulsa «Aceptar» en el aviso de Android."
        )
        val connection = manager.openDevice(driver.device)
            ?: throw ImpresoraException("No se pudo abrir el adaptador USB.")
        // Only the first port of a multi-port adapter is used; the connection is closed here
        // because no port ever took it.
        val port = driver.ports.firstOrNull() ?: run {
            connection.close()
            throw ImpresoraException("El adaptador USB no tiene puerto serie.")
        }
        val p = when (paridad) {
            1 -> UsbSerialPort.PARITY_ODD
            2 -> UsbSerialPort.PARITY_EVEN
            else -> UsbSerialPort.PARITY_NONE
        }
        // If opening or configuring fails, the port is closed and the original cause is kept in
        // the ImpresoraException.
        try {
            port.open(connection)
            port.setParameters(
                baudios,
                bits,
                if (parada == 2) UsbSerialPort.STOPBITS_2 else UsbSerialPort.STOPBITS_1,
                p
            )
        } catch (e: Exception) {
            try {
                port.close()
            } catch (e2: Exception) {
            }
            throw ImpresoraException("No se pudo preparar el adaptador USB: ${e.message ?: "error"}.", e)
        }
        val cerrado = AtomicBoolean(false)
        val lector = Thread({
            val chunk = ByteArray(1024)
            while (!cerrado.get()) {
                try {
                    val leidos = port.read(chunk, 200) // read agotado = vuelve sin error
                    if (leidos > 0) datos(id, chunk, leidos)
                } catch (e: IOException) {
                    // As in the tty reader, an IOException after cerrado was set comes from
                    // closing and is not reported.
                    if (!cerrado.get()) perdida(id, "Se ha desenchufado el adaptador USB.")
                    return@Thread
                }
            }
        }, "tpv-serie-usb-$id").apply {
            isDaemon = true
            start()
        }
        return object : Conexion {
            override fun escribir(datos: ByteArray) {
                try {
                    port.write(datos, 3000)
                } catch (e: IOException) {
                    throw ImpresoraException("No se pudo escribir en el adaptador USB.", e)
                }
            }

            override fun cerrar() {
                cerrado.set(true)
                // Same self-join guard as the tty connection, for when perdida runs on this
                // reader.
                if (Thread.currentThread() != lector) lector.join(1000)
                try {
                    port.close()
                } catch (e: Exception) {
                }
            }
        }
    }
}
