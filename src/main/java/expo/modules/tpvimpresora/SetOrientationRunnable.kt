/*
 * Sets the activity's requested screen orientation to valor when run.
 */
package expo.modules.tpvimpresora

import android.app.Activity

private class SetOrientationRunnable(private val actividad: Activity, private val valor: Int) :
  Runnable {
  override fun run() {
    actividad.requestedOrientation = valor
  }
}
