package expo.modules.tpvimpresora

import expo.modules.kotlin.exception.CodedException

/**
 * Error legible con el código ERR_IMPRESORA.
 */
class ImpresoraException(
    message: String,
    cause: Throwable? = null
) : CodedException("ERR_IMPRESORA", message, cause)
