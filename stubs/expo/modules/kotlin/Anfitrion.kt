// Sustituto del runtime de Expo (expo.modules.kotlin): hace la parte del anfitrión y la del puente
// con el JavaScript. Crea el módulo, le da su contexto, lee su definición, corre OnCreate, deja
// llamar por su nombre a cada Function y AsyncFunction, pasa cada evento al oyente y corre OnDestroy.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class Anfitrion(val modulo: Module, contexto: Context?, actividad: Activity? = null) {
  /** El oyente del JavaScript para los eventos del módulo. */
  @Volatile
  var alEvento: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  private val definicion = run {
    modulo.appContext = AppContext(contexto, actividad)
    modulo.alEmitir = { nombre, datos -> alEvento(nombre, datos) }
    modulo.definition()
  }

  val nombre: String get() = definicion.nombre

  init {
    definicion.alCrear()
  }

  /** Llama a una Function y devuelve su valor; un error sale tal cual. */
  fun llamar(nombre: String, vararg argumentos: Any?): Any? {
    val cuerpo = definicion.funciones[nombre] ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "No existe $nombre.", null)
    return invocar(cuerpo, argumentos.toList())
  }

  /** Llama a una AsyncFunction con una promesa como último argumento. */
  fun llamarAsync(nombre: String, vararg argumentos: Any?): Promesa {
    val promesa = Promesa()
    val cuerpo = definicion.asincronas[nombre]
    if (cuerpo == null) {
      promesa.reject("ERR_FUNCTION_NOT_FOUND", "No existe $nombre.", null)
      return promesa
    }
    try {
      // The body runs at once on the caller's thread, unlike Expo, which runs an AsyncFunction on
      // a background queue, so the promise may be settled before it is returned.
      invocar(cuerpo, argumentos.toList() + promesa)
    } catch (e: CodedException) {
      promesa.reject(e)
    } catch (e: Exception) {
      promesa.reject("ERR_UNEXPECTED", e.message, e)
    }
    return promesa
  }

  fun destruir() = definicion.alDestruir()

  private fun invocar(cuerpo: kotlin.Function<Any?>, argumentos: List<Any?>): Any? {
    val tipo = Class.forName("kotlin.jvm.functions.Function${argumentos.size}")
    if (!tipo.isInstance(cuerpo)) {
      throw CodedException("ERR_ARGUMENTS", "Número de argumentos no válido: ${argumentos.size}.", null)
    }
    // Arguments reach the lambda through the erased invoke without conversion, so a wrong type
    // fails inside the body as a ClassCastException.
    val metodo = tipo.getMethod("invoke", *Array(argumentos.size) { Any::class.java })
    val valor = try {
      metodo.invoke(cuerpo, *argumentos.toTypedArray())
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    return valor.takeUnless { it == Unit }
  }

  /** La promesa tal como la ve el JavaScript: el valor resuelto o el rechazo con su código. */
  class Promesa : Promise {
    private val futuro = CompletableFuture<Any?>()

    override fun resolve(value: Any?) {
      futuro.complete(value.takeUnless { it == Unit })
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      futuro.completeExceptionally(CodedException(code, message, cause))
    }

    /** Espera el desenlace: devuelve el valor o lanza el rechazo como [CodedException]. */
    fun valor(plazoMs: Long = 20_000): Any? = try {
      futuro.get(plazoMs, TimeUnit.MILLISECONDS)
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }
}
