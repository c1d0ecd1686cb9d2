// Sustituto del runtime de Expo (expo.modules.kotlin): el programa anfitrión que carga los módulos
// en la app. Aquí solo está lo que usan los módulos del TPV.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** El contexto que el anfitrión da a cada módulo: el de Android y la actividad actual, si la hay. */
class AppContext(val reactContext: Context?, var currentActivity: Activity?)
