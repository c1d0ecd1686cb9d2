/*
 * Checks TpvDojoModule against the Dojo app, which the test plays itself. Robolectric's package
 * manager installs com.dojo.tap. contestaTap takes the activity intent the module started, fires
 * the PendingIntent it carries with reply extras, and runs the main looper so the module settles
 * its promise. The DUO printer comes from the Calmefen classes. CsPrinter.estadoSimulado is
 * global, so cerrar restores it after each test.
 */
package expo.modules.tpvdojo

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.util.Base64
import com.calmefen.sdk.printer.CsPrinter
import com.calmefen.sdk.utils.ServiceUtilIOPrint
import expo.modules.kotlin.Anfitrion
import expo.modules.kotlin.exception.CodedException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TpvDojoTest {
  private val app = RuntimeEnvironment.getApplication()
  private val dojo = Anfitrion(TpvDojoModule(), app)

  @After
  fun cerrar() {
    dojo.destruir()
    // estadoSimulado lives in an object shared by every test, so the out-of-paper value 0 would
    // otherwise carry over to the next test.
    CsPrinter.estadoSimulado = CsPrinter.LISTA
  }

  private fun instalarTap() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.dojo.tap" })

  /**
   * Waits for the promise and returns the code of the CodedException it was rejected with; the
   * assertion fails if it resolves instead.
   */
  private fun codigo(promesa: Anfitrion.Promesa) = assertThrows(CodedException::class.java) { promesa.valor() }.code

  // La parte de la app de Dojo: recibe el intent y contesta por el PendingIntent con sus extras.
  private fun contestaTap(accion: String, extras: Intent): Intent {
    val lanzado = shadowOf(app).nextStartedActivity
    assertEquals(accion, lanzado.action)
    assertEquals("com.dojo.tap", lanzado.`package`)
    @Suppress("DEPRECATION")
    (lanzado.getParcelableExtra<PendingIntent>("com.dojo.extra.PENDING_INTENT"))!!.send(app, 0, extras)
    // The reply reaches the module through the main looper, so idling the looper is what settles
    // the promise before the caller reads it.
    shadowOf(Looper.getMainLooper()).idle()
    return lanzado
  }

  @Test
  fun paqueteEsElDeLaAppDeDojoInstalada() {
    assertNull(dojo.llamar("paquete"))
    instalarTap()
    assertEquals("com.dojo.tap", dojo.llamar("paquete"))
  }

  @Test
  fun cobrarResuelveConLosExtrasDeLaRespuesta() {
    instalarTap()
    val cobro = dojo.llamarAsync("cobrar", 1250, "pi_1", "sesion_1", "casa", "revendedor")
    val lanzado = contestaTap("com.dojo.action.SALE", Intent().putExtra("com.dojo.extra.RESULT", "SUCCESSFUL").putExtra("com.dojo.extra.BASE_AMOUNT", 1250))
    assertEquals(1250, lanzado.getIntExtra("com.dojo.extra.BASE_AMOUNT", 0))
    assertEquals("2.0", lanzado.getStringExtra("com.dojo.extra.INTENT_CONTRACT_VERSION"))
    assertEquals("revendedor", lanzado.getStringExtra("com.dojo.extra.RESELLER_ID"))
    // The reply extras come back with the com.dojo.extra. prefix removed, so RESULT and
    // BASE_AMOUNT become the map keys.
    assertEquals(mapOf("RESULT" to "SUCCESSFUL", "BASE_AMOUNT" to 1250), cobro.valor())
  }

  @Test
  fun iniciarDevolverYUltimaLanzanSuAccion() {
    instalarTap()
    val devolucion = dojo.llamarAsync("devolver", 500, "sesion_1", "casa", "casa")
    val lanzado = contestaTap("com.dojo.action.REFUND", Intent().putExtra("com.dojo.extra.RESULT", "SUCCESSFUL"))
    assertNull(lanzado.getStringExtra("com.dojo.extra.RESELLER_ID"))
    assertEquals(mapOf("RESULT" to "SUCCESSFUL"), devolucion.valor())

    val inicio = dojo.llamarAsync("iniciar")
    contestaTap("com.dojo.action.INIT", Intent())
    assertEquals(emptyMap<String, Any>(), inicio.valor())

    val ultima = dojo.llamarAsync("ultima")
    assertEquals("com.dojo.action.LAST_TX", shadowOf(app).nextStartedActivity.action)
    // Nobody answers LAST_TX, so moving the main looper three minutes on lets the module's wait
    // run out, and it resolves with sinRespuesta.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
    assertEquals(mapOf("sinRespuesta" to true), ultima.valor())
  }

  @Test
  fun erroresDeCobro() {
    assertEquals("TPV_DOJO_SIN_TAP", codigo(dojo.llamarAsync("iniciar")))
    instalarTap()
    assertEquals("TPV_DOJO_IMPORTE", codigo(dojo.llamarAsync("cobrar", 0, "pi", "s", "c", "")))
    val pendiente = dojo.llamarAsync("cobrar", 100, "pi", "s", "c", "")
    dojo.destruir()
    // Destroying the module rejects a charge that is still waiting for its reply.
    assertEquals("TPV_DOJO_CERRADO", codigo(pendiente))
  }

  @Test
  fun impresoraDelDuoImprimeEnTrozosDe16KiB() {
    assertEquals(true, dojo.llamarAsync("duoImpresora").valor())
    val datos = ByteArray(40_000) { it.toByte() }
    assertNull(dojo.llamarAsync("duoImprimir", Base64.encodeToString(datos, Base64.NO_WRAP)).valor())
    val trozos = (ServiceUtilIOPrint.getiMyAidlInterface() as ServiceUtilIOPrint.ImpresoraSimulada).trozos
    // 40,000 bytes go out as 16,384 + 16,384 + 7,232, and joined back they must equal the input,
    // so no byte is lost or reordered.
    assertEquals(listOf(16_384, 16_384, 7_232), trozos.map { it.size })
    assertArrayEquals(datos, trozos.reduce { a, b -> a + b })

    // Both empty and non-Base64 input are refused before anything is printed.
    assertEquals("TPV_DUO_DATOS", codigo(dojo.llamarAsync("duoImprimir", "")))
    assertEquals("TPV_DUO_DATOS", codigo(dojo.llamarAsync("duoImprimir", "@@@")))
    CsPrinter.estadoSimulado = 0
    // With status 0 the module rejects with TPV_DUO_PAPEL even when the data is valid Base64.
    assertEquals("TPV_DUO_PAPEL", codigo(dojo.llamarAsync("duoImprimir", "AAAA")))
  }
}
