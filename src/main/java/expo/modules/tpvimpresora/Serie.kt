package expo.modules.tpvimpresora

/**
 * Puerto serie Linux a bajo nivel, por JNI (biblioteca `tpvserie`).
 */
object Serie {
    /**
     * Abre el puerto aplicando baudios, bits de dato, paridad y bits de parada.
     * `paridad`: 0 ninguna, 1 impar, 2 par. `parada`: 1 o 2.
     * Devuelve el descriptor o -errno en negativo.
     */
    @JvmStatic
    external fun abrirConfigurado(
        ruta: String,
        baudios: Int,
        bits: Int,
        paridad: Int,
        parada: Int
    ): Int

    /** Abre el puerto sólo con los baudios. */
    @JvmStatic
    external fun abrir(ruta: String, baudios: Int): Int

    /** Lee con plazo en milisegundos: bytes leídos, 0 sin datos o -errno. */
    @JvmStatic
    external fun leer(fd: Int, datos: ByteArray, plazoMs: Int): Int

    /** Escribe con plazo en milisegundos; -errno si falla. */
    @JvmStatic
    external fun escribir(fd: Int, datos: ByteArray, plazoMs: Int): Int

    /**
     * Runs on first use of Serie, so a missing library shows up as UnsatisfiedLinkError from that
     * first native call.
     */
    init {
        System.loadLibrary("tpvserie")
    }
}
