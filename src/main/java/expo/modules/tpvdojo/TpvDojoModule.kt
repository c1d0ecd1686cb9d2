/*
 * Bridges JavaScript calls to an external payment app, reached through explicit activity intents,
 * and to a printer SDK, driven on a dedicated worker thread. A payment call picks the first
 * installed package from PAQUETES, attaches a broadcast PendingIntent that carries a random
 * request id, stores the promise in esperando under that id, and starts the activity. The promise
 * is settled by whichever of the receiver or the main-looper timeout removes it first. Printer
 * calls are queued on hiloDuo, where duoListo initializes the SDK once and waits for its service,
 * and imprimirDuo decodes the data and streams it in chunks. OnDestroy unregisters the receiver,
 * rejects pending promises, and queues SDK cleanup before shutting the thread down.
 */
package expo.modules.tpvdojo

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.calmefen.sdk.CalmefenAPI
import com.calmefen.sdk.printer.CsPrinter
import com.calmefen.sdk.utils.PrinterServiceUtil
import com.calmefen.sdk.utils.ServiceUtilIOPrint
import com.mobiwire.printraw.PrintIOInterface
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Puente con la app de cobro de Dojo (Dojo Pocket) y con la impresora del Dojo DUO.
 */
class TpvDojoModule : Module() {
  /**
   * Runs the payment timeouts on the main looper; posted callbacks are never cancelled and only
   * act if their id is still in esperando.
   */
  private val plazos = Handler(Looper.getMainLooper())
  /**
   * Pending payment promises keyed by request id. remove() is the only hand-off, so the receiver,
   * the timeout or a launch failure settles each promise at most once.
   */
  private val esperando = ConcurrentHashMap<String, Promise>()
  /**
   * Keeps registrar idempotent and lets OnDestroy skip unregistering a receiver that was never
   * registered.
   */
  @Volatile private var registrado = false
  /**
   * Set only in OnDestroy, and read both before queuing and inside queued printer work.
   */
  @Volatile private var cerradoDuo = false
  private var duoIniciado = false

  override fun definition() = ModuleDefinition {
    Name("TpvDojo")

    OnCreate { registrar() }

    OnDestroy {
      if (registrado) {
        // unregisterReceiver throws if the receiver is not registered, and contexto throws once
        // the React context is gone, so both are swallowed.
        runCatching { contexto.unregisterReceiver(receptor) }
      }
      registrado = false
      // Rejects everything still waiting; timeouts posted later find an empty map and do nothing.
      esperando.values.forEach {
        it.reject("TPV_DOJO_CERRADO", "La app se ha cerrado.", null)
      }
      esperando.clear()
      // La limpieza del DUO se encola en su propio hilo antes de cerrarlo.
      cerradoDuo = true
      // Read now, because contexto throws once reactContext is null. A null here makes limpiarDuo
      // only reset its flag.
      val app = runCatching { contexto.applicationContext }.getOrNull()
      // Queued behind earlier printer jobs, which then see cerradoDuo and reject. execute throws
      // if the executor is already shut down, hence runCatching.
      runCatching { hiloDuo.execute { limpiarDuo(app) } }
      // Queued tasks, including the cleanup, still run, but new submissions are rejected.
      hiloDuo.shutdown()
    }

    // Synchronous; returns the installed package name or null.
    Function("paquete") { paqueteTap() }

    // ─── Operaciones del Dojo Pocket ─────────────────────────────────────────

    AsyncFunction("iniciar") { promise: Promise ->
      lanzar(ACCION_INIT, promise, PLAZO_INIT_MS) {}
    }

    // A zero or negative importe is rejected before the other app is touched, e.g. 0 gives
    // TPV_DOJO_IMPORTE.
    AsyncFunction("cobrar") { importe: Int, paymentIntentId: String, sesion: String, softwareHouse: String, reseller: String, promise: Promise ->
      if (importe <= 0) {
        promise.reject("TPV_DOJO_IMPORTE", "Importe no válido.", null)
        return@AsyncFunction
      }
      lanzar(ACCION_SALE, promise, PLAZO_COBRO_MS) {
        it.putExtra(EXTRA_IMPORTE, importe)
        // Replaces the "1.0" that lanzar set, because extras runs after the launch intent is
        // built.
        it.putExtra(EXTRA_VERSION, "2.0")
        it.putExtra(EXTRA_PAYMENT_INTENT, paymentIntentId)
        it.putExtra(EXTRA_SESION, sesion)
        it.putExtra(EXTRA_SOFTWARE_HOUSE, softwareHouse)
        // El reseller solo se manda si no está vacío y no coincide con la Software House.
        if (reseller.isNotEmpty() && reseller != softwareHouse) it.putExtra(EXTRA_RESELLER, reseller)
      }
    }

    // Same flow as cobrar but without a payment intent id; the reseller rule is the same.
    AsyncFunction("devolver") { importe: Int, sesion: String, softwareHouse: String, reseller: String, promise: Promise ->
      if (importe <= 0) {
        promise.reject("TPV_DOJO_IMPORTE", "Importe no válido.", null)
        return@AsyncFunction
      }
      lanzar(ACCION_REFUND, promise, PLAZO_COBRO_MS) {
        it.putExtra(EXTRA_IMPORTE, importe)
        it.putExtra(EXTRA_VERSION, "2.0")
        it.putExtra(EXTRA_SESION, sesion)
        it.putExtra(EXTRA_SOFTWARE_HOUSE, softwareHouse)
        if (reseller.isNotEmpty() && reseller != softwareHouse) it.putExtra(EXTRA_RESELLER, reseller)
      }
    }

    // Asks for the last transaction, with the three-minute PLAZO_INIT_MS timeout.
    AsyncFunction("ultima") { promise: Promise ->
      lanzar(ACCION_ULTIMA, promise, PLAZO_INIT_MS) {}
    }

    // ─── Impresora del DUO ───────────────────────────────────────────────────

    AsyncFunction("duoImpresora") { promise: Promise ->
      enHiloDuo(promise) { promise.resolve(duoListo(PLAZO_DUO_MS) != null) }
    }

    // Returns immediately; decoding, checks and sending all happen on hiloDuo.
    AsyncFunction("duoImprimir") { datosBase64: String, promise: Promise ->
      enHiloDuo(promise) { imprimirDuo(datosBase64, promise) }
    }
  }

  // Ejecuta el trabajo en el hilo del DUO; si el módulo se está cerrando, rechaza la promesa.
  private fun enHiloDuo(promise: Promise, trabajo: () -> Unit) {
    // Shared by three exits: closed before queuing, closed by the time the task runs, and rejected
    // by a shut-down executor.
    val cerrando = { promise.reject("TPV_DUO_CERRADO", "La app se está cerrando.", null) }
    if (cerradoDuo) {
      cerrando()
      return
    }
    try {
      hiloDuo.execute {
        // Checked again because OnDestroy can run between queuing and execution.
        if (cerradoDuo) {
          cerrando()
          return@execute
        }
        try {
          trabajo()
        } catch (e: Throwable) {
          // Catches anything from trabajo, including an interrupted Thread.sleep in the polling
          // loops; the message falls back to the exception class name.
          promise.reject("TPV_DUO_ERROR", "La impresora del DUO no responde: ${e.message ?: e.javaClass.simpleName}", e)
        }
      }
    } catch (e: RejectedExecutionException) {
      cerrando()
    }
  }

  /**
   * Wait for the printer status service in imprimirDuo.
   */
  private val PLAZO_ESTADO_MS = 1_000L
  /**
   * 180,000 ms = 3 minutes, for init and last-transaction requests.
   */
  private val PLAZO_INIT_MS = 180_000L

  /**
   * Wait for the print IO service, used by both duoImpresora and duoImprimir.
   */
  private val PLAZO_DUO_MS = 3_000L

  /**
   * 300,000 ms = 5 minutes, for sales and refunds.
   */
  private val PLAZO_COBRO_MS = 300_000L

  // ─── Impresora del DUO (com.calmefen.sdk) ───────────────────────────────────

  // Hilo único para todo el trabajo con la impresora del DUO.
  private val hiloDuo: ExecutorService = Executors.newSingleThreadExecutor()

  // Inicia el SDK una sola vez y espera hasta esperaMs a que el servicio de impresión esté disponible.
  private fun duoListo(esperaMs: Long): PrintIOInterface? {
    // duoIniciado is not volatile. Every call that reads or writes it runs on hiloDuo.
    if (!duoIniciado) {
      // Returns without marking the SDK as initialized, so the next call tries again.
      val app = runCatching { contexto.applicationContext }.getOrNull() ?: return null
      try {
        CalmefenAPI.init(app)
        duoIniciado = true
      } catch (e: Throwable) {
        // Clears partial state; duoIniciado stays false, so a later call retries init.
        limpiarDuo(app)
        return null
      }
    }
    // Polls every 100 ms after an immediate first try: with 3,000 ms that is about 30 retries,
    // returning at the first non-null service or null at the deadline.
    val tope = System.currentTimeMillis() + esperaMs
    var servicio = servicioDuo()
    while (servicio == null && System.currentTimeMillis() < tope) {
      Thread.sleep(100)
      servicio = servicioDuo()
    }
    return servicio
  }

  /**
   * An exception from the SDK getter counts as no service.
   */
  private fun servicioDuo(): PrintIOInterface? =
    runCatching { ServiceUtilIOPrint.getiMyAidlInterface() }.getOrNull()

  // Libera los servicios del SDK; duoIniciado recuerda si hay init que deshacer.
  internal fun limpiarDuo(app: Context?) {
    // Called from the OnDestroy task and from a failed init, both on hiloDuo.
    if (app != null) {
      runCatching { CalmefenAPI.unbind(app) }
      runCatching { PrinterServiceUtil.unbindRemoteService(app) }
    }
    // Reset so the next duoListo calls CalmefenAPI.init again.
    duoIniciado = false
  }

  private fun imprimirDuo(datosBase64: String, promise: Promise) {
    // Checked first, so a device without the printer gets TPV_DUO_SIN_IMPRESORA even when the data
    // is bad.
    val servicio = duoListo(PLAZO_DUO_MS)
    if (servicio == null) {
      promise.reject("TPV_DUO_SIN_IMPRESORA", "Este aparato no tiene la impresora del Dojo DUO.", null)
      return
    }
    val bytes = try {
      // Android's decoder throws IllegalArgumentException on malformed input such as bad padding.
      Base64.decode(datosBase64, Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
      promise.reject("TPV_DUO_DATOS", "Datos de impresión no válidos.", e)
      return
    }
    // Accepts 1 to 2,097,152 bytes after decoding.
    if (bytes.isEmpty() || bytes.size > MAX_DUO_BYTES) {
      promise.reject("TPV_DUO_DATOS", "Datos de impresión no válidos.", null)
      return
    }

    // Espera hasta un segundo a que el servicio de la impresora esté disponible.
    val preparado = System.currentTimeMillis() + PLAZO_ESTADO_MS
    // A separate service from servicio; polled for at most PLAZO_ESTADO_MS.
    while (runCatching { PrinterServiceUtil.getPrinterService() }.getOrNull() == null &&
      System.currentTimeMillis() < preparado) {
      Thread.sleep(100)
    }
    // Status is checked only if that service appeared; otherwise printing goes ahead unchecked.
    if (runCatching { PrinterServiceUtil.getPrinterService() }.getOrNull() != null) {
      // A failing status call yields -1, which matches no branch, so printing continues; only the
      // listed codes reject.
      val estado = runCatching { CsPrinter.getPrinterStatus() }.getOrDefault(-1)
      when (estado) {
        0 -> { promise.reject("TPV_DUO_PAPEL", "La impresora del DUO no tiene papel.", null); return }
        16, 17 -> { promise.reject("TPV_DUO_CALOR", "La impresora del DUO está demasiado caliente. Espera un momento.", null); return }
      }
    }

    try {
      // Los datos se envían en trozos de TROZO_DUO bytes.
      var at = 0
      // Example: 40,000 bytes go out as 16,384, 16,384 and 7,232. If a later chunk fails, the
      // earlier ones have already been sent.
      while (at < bytes.size) {
        val trozo = kotlin.math.min(TROZO_DUO, bytes.size - at)
        servicio.transmitNew(bytes.copyOfRange(at, at + trozo), trozo)
        at += trozo
      }
    } catch (e: Throwable) {
      promise.reject("TPV_DUO_IMPRIMIR", "No se pudo imprimir en el DUO: ${e.message ?: "el servicio de impresión no responde"}", e)
      return
    }
    // Resolved only after every chunk has been transmitted.
    promise.resolve(null)
  }

  /**
   * Called from OnCreate and from every lanzar; the flag makes repeat calls no-ops.
   */
  private fun registrar() {
    if (registrado) return
    val filtro = IntentFilter(ACCION_RESPUESTA)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The response still arrives, because a PendingIntent broadcast is sent with this app's
      // identity.
      contexto.registerReceiver(receptor, filtro, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      contexto.registerReceiver(receptor, filtro)
    }
    registrado = true
  }

  /**
   * getPackageInfo throws for a missing package, so isSuccess means installed; the earlier entry
   * in PAQUETES wins.
   */
  private fun paqueteTap(): String? {
    val gestor = contexto.packageManager
    for (paquete in PAQUETES) {
      val encontrado = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          gestor.getPackageInfo(paquete, PackageManager.PackageInfoFlags.of(0))
        } else {
          @Suppress("DEPRECATION") gestor.getPackageInfo(paquete, 0)
        }
      }.isSuccess
      if (encontrado) return paquete
    }
    return null
  }

  private fun lanzar(accion: String, promise: Promise, plazoMs: Long, extras: (Intent) -> Unit) {
    val paquete = paqueteTap()
    if (paquete == null) {
      promise.reject("TPV_DOJO_SIN_TAP", "Este aparato no tiene la app de cobro de Dojo (no es un Dojo Pocket).", null)
      return
    }
    // Makes sure the receiver is in place before a response can arrive.
    registrar()

    // Links the eventual broadcast back to this promise.
    val peticion = UUID.randomUUID().toString()
    val respuesta = Intent(ACCION_RESPUESTA)
      .setPackage(contexto.packageName)
      .putExtra(EXTRA_PETICION, peticion)

    // FLAG_MUTABLE on Android 12+ lets the payment app fill its result extras into the broadcast.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    // PendingIntents are matched by request code and intent fields, not by extras, so a
    // per-request code keeps concurrent requests apart.
    val pending = PendingIntent.getBroadcast(contexto, peticion.hashCode(), respuesta, flags)

    // Without an activity the launch comes from a plain context, which requires
    // FLAG_ACTIVITY_NEW_TASK.
    val actividad = appContext.currentActivity
    val lanzamiento = Intent(accion)
      .setPackage(paquete)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .apply { if (actividad == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
      .putExtra(EXTRA_PENDIENTE, pending)
      .putExtra(EXTRA_VERSION, "1.0")
    extras(lanzamiento)

    // Stored before startActivity so that an immediate response finds it.
    esperando[peticion] = promise
    try {
      (actividad ?: contexto).startActivity(lanzamiento)
    } catch (e: Exception) {
      // Removed so that the later timeout does not resolve a promise that is already rejected.
      esperando.remove(peticion)
      promise.reject("TPV_DOJO_ABRIR", "No se pudo abrir la app de cobro de Dojo: ${e.message}", e)
      return
    }
    // Si Dojo no responde dentro del plazo, se resuelve con sinRespuesta.
    plazos.postDelayed({
      // Returns null if a response already settled the promise; a response arriving after this is
      // dropped the same way.
      esperando.remove(peticion)?.resolve(mapOf("sinRespuesta" to true))
    }, plazoMs)
  }

  private val receptor = object : BroadcastReceiver() {
    override fun onReceive(contexto: Context?, intent: Intent?) {
      // Broadcasts without a request id are ignored.
      val peticion = intent?.getStringExtra(EXTRA_PETICION) ?: return
      // Resuelve la promesa de la petición con todos los extras de la respuesta.
      esperando.remove(peticion)?.resolve(aMapa(intent.extras))
    }
  }

  /**
   * Flattens a result Bundle into bridge-friendly values; e.g. "com.dojo.extra.BASE_AMOUNT"
   * becomes "BASE_AMOUNT", and the id and PendingIntent extras are dropped.
   */
  private fun aMapa(b: Bundle?): Map<String, Any?> {
    if (b == null) return emptyMap()
    val resultado = HashMap<String, Any?>()
    for (clave in b.keySet()) {
      if (clave == EXTRA_PETICION || clave == EXTRA_PENDIENTE) continue
      val valor = b.get(clave)
      // Las claves van sin el prefijo com.dojo.extra.
      resultado[clave.removePrefix("com.dojo.extra.")] = when (valor) {
        // Types not listed here, such as Float or Parcelable, become their toString(); nested
        // Bundles recurse and arrays and lists become string lists.
        null, is String, is Boolean, is Int, is Long, is Double -> valor
        is Array<*> -> valor.map { it?.toString() }
        is ArrayList<*> -> valor.map { it?.toString() }
        is Bundle -> aMapa(valor)
        else -> valor.toString()
      }
    }
    return resultado
  }

  /**
   * Throws once the React context is gone, which is why shutdown code wraps every use.
   */
  private val contexto: Context
    get() = appContext.reactContext ?: throw IllegalStateException("Sin contexto de Android.")

  companion object {
    private const val ACCION_INIT = "com.dojo.action.INIT"
    private const val ACCION_SALE = "com.dojo.action.SALE"
    private const val ACCION_REFUND = "com.dojo.action.REFUND"
    private const val ACCION_ULTIMA = "com.dojo.action.LAST_TX"
    // Private action, matched by the receiver's filter and set on the response intent.
    private const val ACCION_RESPUESTA = "com.meltalia.dojo.RESPUESTA"

    // Paquetes de la app de cobro de Dojo, en orden de preferencia.
    private val PAQUETES = listOf("com.dojo.tap", "com.dojo.tap.staging")
    // Tope de datos por impresión.
    private const val MAX_DUO_BYTES = 2 * 1024 * 1024
    // 16 × 1,024 = 16,384 bytes per transmitNew call.
    private const val TROZO_DUO = 16 * 1_024
    private const val EXTRA_PETICION = "com.meltalia.dojo.PETICION"
    private const val EXTRA_PENDIENTE = "com.dojo.extra.PENDING_INTENT"
    private const val EXTRA_VERSION = "com.dojo.extra.INTENT_CONTRACT_VERSION"
    private const val EXTRA_IMPORTE = "com.dojo.extra.BASE_AMOUNT"
    private const val EXTRA_PAYMENT_INTENT = "com.dojo.extra.PAYMENT_INTENT_ID"
    private const val EXTRA_SESION = "com.dojo.extra.TERMINAL_SESSION_ID"
    private const val EXTRA_SOFTWARE_HOUSE = "com.dojo.extra.SOFTWARE_HOUSE_ID"
    private const val EXTRA_RESELLER = "com.dojo.extra.RESELLER_ID"
  }
}
