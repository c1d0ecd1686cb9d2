// Sustituto del runtime de Expo (expo.modules.kotlin): la base de cada módulo y el bloque con que
// declara su nombre, sus eventos, sus funciones y sus ganchos OnCreate y OnDestroy.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Lo pone el anfitrión antes de leer la definición. */
  lateinit var appContext: AppContext

  internal var alEmitir: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) = alEmitir(name, body)
}

/** Lo que el módulo declara; las funciones se guardan tal cual y el anfitrión las llama por su aridad. */
class ModuleDefinitionData {
  var nombre = ""
    internal set
  val eventos = mutableListOf<String>()
  internal val funciones = HashMap<String, kotlin.Function<Any?>>()
  internal val asincronas = HashMap<String, kotlin.Function<Any?>>()
  internal var alCrear: () -> Unit = {}
  internal var alDestruir: () -> Unit = {}
}

class ModuleDefinitionBuilder internal constructor(private val datos: ModuleDefinitionData) {
  fun Name(name: String) {
    datos.nombre = name
  }

  fun Events(vararg names: String) {
    datos.eventos += names
  }

  /**
   * Keeps the lambda as given, unlike Expo, which reads its parameter types to convert arguments
   * from JavaScript.
   */
  fun Function(name: String, body: kotlin.Function<Any?>) {
    datos.funciones[name] = body
  }

  /** El último argumento de body es la [expo.modules.kotlin.Promise]. */
  fun AsyncFunction(name: String, body: kotlin.Function<Any?>) {
    datos.asincronas[name] = body
  }

  fun OnCreate(body: () -> Unit) {
    datos.alCrear = body
  }

  fun OnDestroy(body: () -> Unit) {
    datos.alDestruir = body
  }
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionData().also { ModuleDefinitionBuilder(it).block() }
