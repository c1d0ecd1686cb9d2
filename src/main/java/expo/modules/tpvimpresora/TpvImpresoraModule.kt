/*
 * Sends base64-decoded printer payloads from JavaScript over TCP, Bluetooth SPP, a native serial
 * port or a USB bulk endpoint, and also exposes persistent USB-serial connections. Each async
 * entry point hands its body to one of two single-thread executors: trabajo runs one-shot sends on
 * cola, and dispositivo runs persistent-connection calls on colaDispositivos. Within a queue,
 * calls run one at a time in submission order, and exceptions become rejected promises. The
 * connection used by the current one-shot send is kept in activo, and the daemon timer vigilante
 * closes Bluetooth sockets that hang.
 */
package expo.modules.tpvimpresora

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.Closeable
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// Módulo Expo de impresión: red, Bluetooth (SPP), puerto serie y USB.
// Todo I/O corre en hilos de fondo para no bloquear el hilo de React Native.
class TpvImpresoraModule : Module() {
    // UUID del perfil serie Bluetooth (SPP)
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * A single thread runs every one-shot send, so only one of them is ever in progress and activo
     * always refers to that one.
     */
    private val cola = Executors.newSingleThreadExecutor()

    /**
     * The React context is looked up again on every access. Once the context is gone, this throws
     * ReactContextLost, which inside trabajo or dispositivo becomes a rejected promise.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("TpvImpresora")
        // Eventos de las conexiones serie persistentes
        Events("serieDatos", "seriePerdida")

        // This is a synchronous function that returns null at once, even when no activity is
        // attached. Any string other than "horizontal" or "vertical" resets the orientation to
        // unspecified.
        Function("orientacion") { orientacion: String ->
            val activity = appContext.currentActivity ?: return@Function null
            val solicitada = when (orientacion) {
                "horizontal" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                "vertical" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // requestedOrientation sólo es válido en el hilo de la UI
            activity.runOnUiThread { activity.requestedOrientation = solicitada }
            null
        }

        // Runs the TCP send on cola and resolves with null once SendTcpDataFunction returns.
        // Anything it throws rejects the promise.
        AsyncFunction("enviarRed") { host: String, puerto: Int, payloadB64: String, timeoutMs: Int, promise: Promise ->
            trabajo(promise) {
                SendTcpDataFunction(this@TpvImpresoraModule, host, puerto, payloadB64, timeoutMs)()
                null
            }
        }

        // Permiso de dispositivos cercanos (Bluetooth): sólo hace falta en Android 12+.
        AsyncFunction("bluetoothPermitido") { promise: Promise ->
            promise.resolve(permitido())
        }

        // Impresoras Bluetooth emparejadas.
        AsyncFunction("bluetoothEmparejadas") { promise: Promise ->
            trabajo(promise) {
                // adaptadorListo throws before listing when the permission is missing, there is no
                // adapter or Bluetooth is off, so JS gets a specific message instead of an empty
                // list.
                emparejadas(adaptadorListo())
            }
        }

        // Envío ESC/POS por el canal SPP.
        AsyncFunction("enviarBluetooth") { direccion: String, payloadB64: String, promise: Promise ->
            trabajo(promise) {
                val adaptador = adaptadorListo()
                // Base64.decode throws IllegalArgumentException on malformed input, which trabajo
                // wraps as an ImpresoraException rejection before any connection is tried.
                enviarPorBluetooth(adaptador, direccion, Base64.decode(payloadB64, Base64.DEFAULT))
                null
            }
        }

        // ── Puerto serie ──────────────────────────────────────────────────────

        AsyncFunction("puertosSerie") { promise: Promise ->
            trabajo(promise) {
                SerialPortsFunction()
            }
        }

        AsyncFunction("enviarSerie") { puerto: String, baudios: Int, payloadB64: String, promise: Promise ->
            trabajo(promise) {
                // Opens, writes and closes the port in one call, on cola. The persistent
                // serieAbrir path below is separate and runs on colaDispositivos.
                enviarPorSerie(puerto, baudios, Base64.decode(payloadB64, Base64.DEFAULT))
                null
            }
        }

        // ── Conexión USB-serie persistente ────────────────────────────
        AsyncFunction("serieAdaptadoresUsb") { promise: Promise ->
            dispositivo(promise) {
                // These four calls go through dispositivo, so work on persistent connections never
                // waits behind a print running on cola.
                dispositivos.adaptadoresUsb()
            }
        }

        AsyncFunction("serieAbrir") { puerto: String, baudios: Int, bits: Int, paridad: String, parada: Int, promise: Promise ->
            dispositivo(promise) {
                dispositivos.abrir(puerto, baudios, bits, paridad, parada)
            }
        }

        AsyncFunction("serieEscribir") { id: Int, payloadB64: String, promise: Promise ->
            dispositivo(promise) {
                dispositivos.escribir(id, Base64.decode(payloadB64, Base64.DEFAULT))
            }
        }

        AsyncFunction("serieCerrar") { id: Int, promise: Promise ->
            dispositivo(promise) {
                dispositivos.cerrar(id)
            }
        }

        // ── USB ──────────────────────────────────────────────────────────────

        AsyncFunction("usbDispositivos") { promise: Promise ->
            trabajo(promise) {
                val usb = usb()
                // Lists every attached device, not only printers. esImpresora lets JS filter them,
                // and conPermiso reports the current grant without asking for one.
                usb.deviceList.values.map {
                    mapOf("vendorId" to it.vendorId, "productId" to it.productId,
                        "nombre" to nombreUsb(it), "esImpresora" to esImpresora(it),
                        "conPermiso" to usb.hasPermission(it))
                }
            }
        }

        AsyncFunction("enviarUsb") { vendorId: Int, productId: Int, payloadB64: String, promise: Promise ->
            trabajo(promise) {
                // Picks the first attached device whose ids match and that has a bulk OUT
                // endpoint.
                enviarPorUsb(vendorId, productId, Base64.decode(payloadB64, Base64.DEFAULT))
                null
            }
        }

        // Al destruir el módulo, cierra la conexión que siga abierta y para las colas.
        OnDestroy {
            // activo is set only by one-shot sends, so this closes the send in progress, if any.
            // Its blocking I/O then fails instead of hanging when cola is shut down right after.
            activo?.let { cerrar(it) }
            vigilante.cancel()
            cola.shutdownNow()
            dispositivos.cerrarTodo()
            colaDispositivos.shutdownNow()
        }
    }

    /**
     * Receives the USB manager lookup, the permission prompt and the module's event sender as
     * function references, so persistent connections reuse this module's context handling.
     */
    internal val dispositivos = SerieDispositivos(::usb, ::permisoUsb, ::sendEvent)
    private val colaDispositivos = Executors.newSingleThreadExecutor()

    // Igual que `trabajo`, pero en una cola aparte para las conexiones serie persistentes.
    private fun dispositivo(promise: Promise, cuerpo: () -> Any?) {
        colaDispositivos.execute {
            try {
                // Whatever cuerpo returns, null included, is resolved. A CodedException is
                // rejected as it is, and any other exception is wrapped with its message or a
                // generic fallback.
                promise.resolve(cuerpo())
            } catch (e: CodedException) {
                promise.reject(e)
            } catch (e: Exception) {
                promise.reject(ImpresoraException(e.message ?: "No se pudo usar el dispositivo.", e))
            }
        }
    }

    // Las operaciones de impresora nunca corren en el hilo de React Native. Los errores se
    // le devuelven al JS como promesa rechazada.
    private fun trabajo(promise: Promise, cuerpo: () -> Any?) {
        cola.execute {
            try {
                // Same pattern as dispositivo, so the text of an exception's message, such as the
                // ImpresoraException texts below, reaches JS as the rejection message.
                promise.resolve(cuerpo())
            } catch (e: CodedException) {
                promise.reject(e)
            } catch (e: Exception) {
                promise.reject(ImpresoraException(e.message ?: "No se pudo imprimir.", e))
            }
        }
    }

    // Conexión en curso: se guarda para poder cerrarla al destruir el módulo.
    @Volatile
    internal var activo: Closeable? = null
    /**
     * A daemon timer, so it never keeps the process alive. The network and Bluetooth watchdogs
     * share it.
     */
    internal val vigilante = Timer("tpv-impresora", true)

    /**
     * Close errors are swallowed because a watchdog and a finally block may both close the same
     * connection, and the second close must not mask the real error.
     */
    internal fun cerrar(c: Closeable) {
        try {
            c.close()
        } catch (e: Exception) {
            // ya caído: nada que hacer
        }
    }

    /**
     * Below API 31 (S) there is no runtime BLUETOOTH_CONNECT permission, so it counts as granted.
     * From S on, the app's current grant is checked.
     */
    private fun permitido(): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED)

    /**
     * Checks run in order: permission, then adapter presence, then enabled state. The first one
     * that fails decides the message.
     */
    internal fun adaptadorListo(): BluetoothAdapter {
        if (!permitido()) {
            throw ImpresoraException("Falta el permiso de dispositivos cercanos (Bluetooth).")
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val adaptador = manager?.adapter ?: throw ImpresoraException("Esta tablet no tiene Bluetooth.")
        if (!adaptador.isEnabled) {
            throw ImpresoraException("Activa el Bluetooth de la tablet.")
        }
        return adaptador
    }

    // getName() puede ser null: se usa la dirección en su lugar.
    internal fun emparejadas(adaptador: BluetoothAdapter): List<Map<String, String>> =
        adaptador.bondedDevices.map {
            mapOf("nombre" to (it.name ?: it.address), "direccion" to it.address)
        }

    // Envío ESC/POS por SPP: primero con socket seguro y, si no conecta, con uno inseguro.
    // Un vigilante cierra el socket si connect() o la escritura se quedan colgados.
    internal fun enviarPorBluetooth(adaptador: BluetoothAdapter, direccion: String, datos: ByteArray) {
        val destino = try {
            // getRemoteDevice accepts only upper-case hex addresses, so "aa:bb:cc:dd:ee:ff" is
            // uppercased first. A malformed address still throws IllegalArgumentException.
            adaptador.getRemoteDevice(direccion.uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            throw ImpresoraException("Dirección Bluetooth no válida.", e)
        }

        // Una búsqueda en curso ralentiza la conexión.
        try { adaptador.cancelDiscovery() } catch (e: SecurityException) { }

        var socket: BluetoothSocket? = null
        var error: Exception? = null
        // Tries a secure socket first, then an insecure one. Each attempt has its own 10 s
        // watchdog, whose close makes a hung connect() throw so the loop moves on.
        for (seguro in listOf(true, false)) {
            val intento = if (seguro) {
                destino.createRfcommSocketToServiceRecord(spp)
            } else {
                destino.createInsecureRfcommSocketToServiceRecord(spp)
            }
            // Publishing the attempt lets OnDestroy close it during connect(). It is cleared again
            // when the attempt fails.
            activo = intento
            val vigilancia = object : TimerTask() {
                override fun run() = cerrar(intento)
            }
            vigilante.schedule(vigilancia, 10_000)
            try {
                intento.connect()
                socket = intento
            } catch (e: Exception) {
                error = e
                cerrar(intento)
                activo = null
            } finally {
                // Cancelling in finally keeps a connect that succeeds after 9 s from being closed
                // by its timer later.
                vigilancia.cancel()
            }
            if (socket != null) break
        }
        // When both attempts fail, error holds the insecure attempt's exception, which is attached
        // as the cause.
        val conectado: BluetoothSocket = socket ?: throw ImpresoraException(
            "No se pudo conectar por Bluetooth. Comprueba que la impresora está encendida y emparejada.",
            error,
        )

        val vigilancia = object : TimerTask() {
            override fun run() = cerrar(conectado)
        }
        // A separate 15 s limit covers the write, the flush and the 400 ms pause. If it fires,
        // closing the socket makes the write throw, and the failure is reported as a cut print.
        vigilante.schedule(vigilancia, 15_000)
        try {
            conectado.outputStream.write(datos)
            conectado.outputStream.flush()
            // Keeps the socket open for 400 ms after flush before finally closes it.
            Thread.sleep(400)
        } catch (e: Exception) {
            throw ImpresoraException("La impresión por Bluetooth se cortó. Revisa el papel antes de repetirla.", e)
        } finally {
            vigilancia.cancel()
            cerrar(conectado)
            activo = null
        }
    }

    // Serie = llamada nativa. Los errores negativos son -errno.
    internal fun enviarPorSerie(ruta: String, baudios: Int, datos: ByteArray) {
        // Sólo rutas bajo /dev, sin "..".
        if (!ruta.matches(Regex("^/dev/[A-Za-z0-9_./-]+$")) || ruta.contains("..")) {
            throw ImpresoraException("Puerto serie no válido: escribe algo como /dev/ttyS1.")
        }
        // A path like /dev/ttyS1 gets here. /dev/../x matches the character class but is rejected
        // by the ".." check above.
        val fd = try {
            // Serie.abrir returns a descriptor or a negated error code. If the native method
            // cannot be linked, UnsatisfiedLinkError is turned into a message asking for an
            // update.
            Serie.abrir(ruta, baudios)
        } catch (e: UnsatisfiedLinkError) {
            throw ImpresoraException(
                "Esta versión de la app no puede usar el puerto serie. Actualízala.", e,
            )
        }
        if (fd < 0) {
            // The code is negated before matching: fd -2 gives 2 and the "does not exist" message,
            // while an unlisted value such as -5 is reported as "error 5".
            val causa = when (-fd) {
                1, 13 -> "Android no deja usar $ruta. En estos equipos la impresora integrada suele ir por otro puerto, o por Bluetooth (InnerPrinter)."
                2 -> "No existe el puerto $ruta en este equipo. Prueba otro (ttyS1, ttyS2, ttyS3, ttyS4…)."
                16 -> "El puerto $ruta lo está usando otra aplicación."
                22 -> "Velocidad no admitida en $ruta: prueba 115200 o 9600."
                else -> "No se pudo abrir $ruta (error ${-fd})."
            }
            throw ImpresoraException(causa)
        }
        // adoptFd() pasa la propiedad del descriptor a Java: se cierra con el wrapper.
        val canal = ParcelFileDescriptor.adoptFd(fd)
        // From here canal owns fd, so the finally block releases the descriptor even when the
        // write fails or the sleep is interrupted.
        activo = canal
        try {
            // The raw fd is passed while canal still owns it. A negative result is a negated error
            // code, and 110 gets the "not responding" message.
            val escrito = Serie.escribir(fd, datos, 15_000)
            if (escrito < 0) {
                val causa = if (-escrito == 110) {
                    "La impresora integrada no responde ($ruta). Revisa que esté encendida, con papel y en el puerto y la velocidad correctos."
                } else {
                    "La impresión por el puerto serie se cortó (error ${-escrito}). Revisa el papel antes de repetirla."
                }
                throw ImpresoraException(causa)
            }
            // Drenado conservador (~10 bits por byte a la velocidad dada) antes de cerrar.
            Thread.sleep(minOf(5000L, datos.size * 10_000L / baudios + 300L))
        } finally {
            // Runs after the drain pause. For example, 1 000 bytes at 9 600 baud sleep 1 000 × 10
            // 000 / 9 600 = 1 041 + 300 = 1 341 ms. At 115 200 baud the pause is 86 + 300 = 386
            // ms, and it never exceeds 5 000 ms.
            cerrar(canal)
            activo = null
        }
    }

    // ── USB ──────────────────────────────────────────────────────────────────

    internal fun usb(): UsbManager =
        context.getSystemService(Context.USB_SERVICE) as UsbManager?
            ?: throw ImpresoraException("Este equipo no admite dispositivos USB.")

    // Clase de interfaz 7 = impresora.
    internal fun esImpresora(d: UsbDevice): Boolean =
        (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }

    /**
     * Joins manufacturer and product with a space, skipping nulls, so only "TM" gives "TM". If
     * reading them throws SecurityException, or both are null, a generic label chosen by interface
     * class is used.
     */
    internal fun nombreUsb(d: UsbDevice): String {
        val n = try {
            listOfNotNull(d.manufacturerName, d.productName).joinToString(" ").trim()
        } catch (e: SecurityException) {
            ""
        }
        return n.ifEmpty { if (esImpresora(d)) "Impresora USB" else "Dispositivo USB" }
    }

    // Localiza un endpoint BULK OUT en cualquier interfaz, probando primero las de impresora.
    internal fun salidaUsb(d: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        // sortedBy is stable, so printer-class interfaces move ahead and the rest keep their
        // order. The first bulk OUT endpoint found in that order wins, even over a vendor
        // interface listed earlier.
        val ifaces = (0 until d.interfaceCount).map { d.getInterface(it) }
            .sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_PRINTER) 0 else 1 }
        for (iface in ifaces) {
            for (i in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                    return iface to ep
                }
            }
        }
        // null means no interface has a bulk OUT endpoint. enviarPorUsb never selects such a
        // device.
        return null
    }

    // Pide permiso y espera la respuesta (timeout 60 s).
    private fun permisoUsb(
        m: UsbManager,
        d: UsbDevice,
        sinPermiso: String = "Sin permiso para usar la impresora USB. Vuelve a intentarlo y pulsa «Aceptar» en el aviso de Android.",
    ) {
        // Returns at once when permission is already held, so no dialog is shown.
        if (m.hasPermission(d)) return
        val ctx = context
        // The latch opens on any ACCION_USB broadcast, whether the user granted or denied
        // permission. The answer is read from hasPermission afterwards.
        val latch = CountDownLatch(1)
        val receptor = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                latch.countDown()
            }
        }
        val filtro = IntentFilter(ACCION_USB)
        // From API 33 the overload with an export flag is used, and older versions use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.registerReceiver(receptor, filtro, Context.RECEIVER_EXPORTED)
        else
            @Suppress("UnspecifiedRegisterReceiverFlag") ctx.registerReceiver(receptor, filtro)
        try {
            // From API 31 the mutability must be stated. FLAG_MUTABLE lets the system add the
            // device and grant result to the broadcast intent.
            val mutabilidad = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE else 0
            // setPackage addresses the broadcast to this app only.
            val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ACCION_USB).setPackage(ctx.packageName), mutabilidad)
            m.requestPermission(d, pi)
            // The await result is ignored: after 60 s with no answer, execution reaches the
            // hasPermission check, which throws sinPermiso.
            latch.await(60, TimeUnit.SECONDS)
        } finally {
            try {
                // Unregistering runs whether or not a reply arrived, and its failures are ignored
                // so they cannot hide the permission result.
                ctx.unregisterReceiver(receptor)
            } catch (_: Exception) {
            }
        }
        if (!m.hasPermission(d)) throw ImpresoraException(sinPermiso)
    }

    // El envío nunca acaba en un múltiplo exacto de wMaxPacketSize: en ese caso se añade
    // un 0x00 al final.
    internal fun enviarPorUsb(vendorId: Int, productId: Int, datos: ByteArray) {
        val usb = usb()
        val d = usb.deviceList.values.firstOrNull { it.vendorId == vendorId && it.productId == productId && salidaUsb(it) != null }
            ?: throw ImpresoraException("No se encuentra la impresora USB. Comprueba que está enchufada y encendida.")
        // This can block the print queue for up to 60 s while the user answers the dialog.
        permisoUsb(usb, d)
        // The !! cannot fail here because d was chosen only where salidaUsb(d) was not null.
        val (iface, ep) = salidaUsb(d)!!
        val con = usb.openDevice(d) ?: throw ImpresoraException("No se pudo abrir la impresora USB.")
        // Wrapping con lets OnDestroy close the device mid-transfer.
        activo = Closeable { con.close() }
        var reclamada = false
        try {
            // With force set to true, the interface is taken even if a kernel driver is bound to
            // it.
            reclamada = con.claimInterface(iface, true)
            if (!reclamada) throw ImpresoraException("La impresora USB está ocupada por otra aplicación.")
            // A packet size of 0 or less is replaced by 64 so the modulo below never divides by
            // zero.
            val maxPkt = ep.maxPacketSize.takeIf { it > 0 } ?: 64
            // With maxPkt 64, a 128-byte payload is sent as 129 bytes, while 130 bytes are sent
            // unchanged.
            val salida = if (datos.size % maxPkt == 0) datos + byteArrayOf(0) else datos
            var off = 0
            while (off < salida.size) {
                // Sends chunks of at most 4096 bytes, each with a 5 000 ms timeout. For example,
                // 10 000 bytes go out as 4096, 4096 and 1808 when each transfer is complete. A
                // short transfer advances off only by what was actually sent.
                val limite = minOf(4096, salida.size - off)
                val enviados = con.bulkTransfer(ep, salida, off, limite, 5000)
                // A result of zero or less aborts the send, because the loop could otherwise
                // repeat without progress.
                if (enviados <= 0) throw ImpresoraException("La impresión por USB se cortó. Revisa el papel antes de repetirla.")
                off += enviados
            }
            // Drenado antes de cerrar la conexión.
            Thread.sleep(150)
        } finally {
            // The interface is released only if it was claimed, but the connection is always
            // closed and activo cleared.
            if (reclamada) {
                try {
                    con.releaseInterface(iface)
                } catch (_: Exception) {
                }
            }
            con.close()
            activo = null
        }
    }

    /**
     * The same action string filters the receiver and labels the PendingIntent, which is how the
     * receiver in permisoUsb recognises the permission reply.
     */
    companion object {
        // Acción del aviso de permiso USB.
        private const val ACCION_USB = "com.meltalia.tpv.PERMISO_USB_IMPRESORA"
    }

}
