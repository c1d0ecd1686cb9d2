package expo.modules.tpvred

import android.util.Base64

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket

/**
 * Módulo nativo que ofrece al TPV un servidor HTTP local para las PDAs.
 *
 * Cada petición de una PDA se pasa al JavaScript con el evento «peticion» y se contesta con
 * «responder».
 */
class TpvRedModule : Module() {
  @Volatile
  private var seguro: ServerSocket? = null

  @Volatile
  private var servidor: ServerSocket? = null

  /**
   * At most six connections are handled at once, and the rest queue. Each one can hold a thread
   * for 15 s reads plus the 25 s wait.
   */
  private val conexiones = Executors.newFixedThreadPool(6)

  // Identificador de la próxima petición pendiente.
  private val siguiente = AtomicLong(1)

  // La página que se sirve a las PDAs por la conexión segura.
  @Volatile
  private var pagina: ByteArray = ByteArray(0)

  private val pendientes = ConcurrentHashMap<String, CompletableFuture<Pair<Int, String>>>()

  override fun definition() = ModuleDefinition {
    Name("TpvRed")
    Events("peticion")

    // Las direcciones IPv4 que tiene el TPV ahora mismo.
    Function("direcciones") {
      // getNetworkInterfaces can return null, which gives an empty list. 169.254.x.x link-local
      // addresses are left out.
      NetworkInterface.getNetworkInterfaces()?.toList()
        ?.filter { it.isUp && !it.isLoopback && !it.isVirtual }
        ?.flatMap { it.inetAddresses.toList() }
        ?.filterIsInstance<Inet4Address>()
        ?.map { it.hostAddress ?: "" }
        ?.filter { it.isNotEmpty() && !it.startsWith("169.254.") }
        ?.distinct()
        ?: emptyList()
    }

    Function("iniciar") { puerto: Int ->
      val abierto = servidor
      // A second call while listening returns the current port and ignores the requested one.
      if (abierto != null && !abierto.isClosed) return@Function abierto.localPort

      val nuevo = ServerSocket()
      nuevo.reuseAddress = true
      // Port 0 lets the system pick one. localPort gives the real one back. Up to 16 connections
      // can wait to be accepted.
      // Si el puerto está ocupado, bind falla y el socket se cierra antes de pasar el error.
      try { nuevo.bind(InetSocketAddress(puerto), 16) } catch (e: Exception) { cerrar(nuevo); throw e }
      servidor = nuevo
      arrancar(nuevo, seguro = false)
      nuevo.localPort
    }

    Function("parar") {
      cerrar(servidor)
      servidor = null
    }

    Function("escuchando") { servidor?.isClosed == false }

    // ─── La conexión segura ───
    //
    // TLS con el certificado y la clave que pasa el TPV.

    Function("iniciarSeguro") { puerto: Int, certificado: String, clave: String, pagina: String ->
      // La página que las PDAs cargan al abrir.
      this@TpvRedModule.pagina = pagina.toByteArray(Charsets.UTF_8)

      val abierto = seguro
      // When it is already listening, the port and certificate stay as they are, but the page
      // above has already been replaced.
      if (abierto != null && !abierto.isClosed) return@Function abierto.localPort

      val contexto = contextoTls(certificado, clave)
      val nuevo = contexto.serverSocketFactory.createServerSocket() as SSLServerSocket
      // Solo TLS 1.2 y 1.3.
      nuevo.enabledProtocols = nuevo.supportedProtocols
        .filter { it == "TLSv1.2" || it == "TLSv1.3" }
        .toTypedArray()
      nuevo.reuseAddress = true
      try { nuevo.bind(InetSocketAddress(puerto), 16) } catch (e: Exception) { cerrar(nuevo); throw e }
      seguro = nuevo
      arrancar(nuevo, seguro = true)
      nuevo.localPort
    }

    Function("pararSeguro") {
      cerrar(seguro)
      seguro = null
    }

    Function("escuchandoSeguro") { seguro?.isClosed == false }

    // La respuesta del JavaScript a una petición pendiente.
    Function("responder") { id: String, estado: Int, respuesta: String ->
      pendientes.remove(id)?.complete(estado to respuesta)
      null
    }

    OnDestroy {
      cerrar(servidor); servidor = null
      cerrar(seguro); seguro = null
      // Sin esto habría quien se quedara colgado hasta el tiempo de espera.
      pendientes.values.forEach { it.complete(503 to """{"error":"El TPV se ha cerrado."}""") }
      pendientes.clear()
      // Los hilos del grupo terminan en cuanto acaban las conexiones que quedan.
      conexiones.shutdown()
    }
  }

  /**
   * El contexto TLS con la identidad del TPV: el certificado X.509 y la clave EC en PKCS#8,
   * los dos en PEM, se guardan en un keystore PKCS#12 en memoria.
   */
  private fun contextoTls(certificado: String, clave: String): SSLContext {
    // This matches the BEGIN and END lines of any PEM label.
    val pem = Regex("-----[A-Z ]+-----")

    // Quita las líneas de cabecera PEM y los espacios, y decodifica el Base64.
    fun bytes(texto: String) =
      Base64.decode(pem.replace(texto, "").replace(Regex("\\s"), ""), Base64.DEFAULT)

    val cert = CertificateFactory.getInstance("X.509")
      .generateCertificate(ByteArrayInputStream(bytes(certificado)))
    val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(bytes(clave)))

    // The same password is given to setKeyEntry and kmf.init. Both must match.
    val secreto = "tpvclave".toCharArray()
    val almacen = KeyStore.getInstance("PKCS12")
    // The empty keystore must be loaded before setKeyEntry.
    almacen.load(null, null)
    almacen.setKeyEntry("tpv", key, secreto, arrayOf(cert))
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    kmf.init(almacen, secreto)
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
  }

  private fun arrancar(fuente: ServerSocket, seguro: Boolean) {
    Thread({
      while (!fuente.isClosed) {
        // A failed accept is retried while the socket is still open; once cerrar closes it, the
        // loop thread ends.
        val sk = try { fuente.accept() } catch (e: Exception) { if (fuente.isClosed) return@Thread else continue }
        // Una conexión que llega mientras corre OnDestroy ya no tiene grupo: se cierra.
        try { conexiones.execute { atender(sk, seguro) } } catch (e: Exception) { sk.close() }
      }
    }, if (seguro) "tpv-red-seguro" else "tpv-red").apply { isDaemon = true }.start()
  }

  private fun cerrar(s: ServerSocket?) { try { s?.close() } catch (e: Exception) {} }

  // ─── HTTP a mano ───

  private fun atender(sk: Socket, seguro: Boolean) {
    sk.use {
      try {
        // A read that stalls for 15 s throws and falls into the catch below, which closes the
        // socket.
        sk.soTimeout = 15_000
        val entrada = BufferedInputStream(sk.getInputStream())

        val linea = leerLinea(entrada) ?: return
        val partes = linea.split(" ")
        if (partes.size < 2) { escribir(sk, 400, """{"error":"Petición no válida."}"""); return }
        val metodo = partes[0]
        // The query and fragment are dropped, so "/pda?x=1" matches "/pda".
        val ruta = partes[1].substringBefore('?').substringBefore('#')

        var largo = 0
        while (true) {
          val cabecera = leerLinea(entrada) ?: return
          if (cabecera.isEmpty()) break
          val s = cabecera.indexOf(':')
          if (s <= 0) continue
          // If the header repeats, the last Content-Length wins.
          if (cabecera.substring(0, s).trim().equals("Content-Length", ignoreCase = true))
            largo = cabecera.substring(s + 1).trim().toIntOrNull() ?: -1
        }

        // La página solo se sirve por la conexión segura.
        if (seguro && metodo == "GET" && ruta == "/") { escribirPagina(sk); return }

        if (metodo != "POST" || (ruta != "/pda" && ruta != "/pda/emparejar")) {
          escribir(sk, 404, """{"error":"No encontrado."}"""); return
        }
        // An unreadable Content-Length sets largo to -1 and lands here as 413. A missing header
        // leaves 0, which means an empty body. The limit is 1 MiB (1,048,576 bytes).
        if (largo !in 0..1_048_576) { escribir(sk, 413, """{"error":"Petición demasiado grande."}"""); return }

        val cuerpo = ByteArray(largo)
        var leido = 0
        while (leido < largo) {
          val n = entrada.read(cuerpo, leido, largo - leido)
          // If the peer closes before the whole body arrives, no reply is sent.
          if (n < 0) return
          leido += n
        }

        // El JavaScript contesta con «responder»; se le espera hasta 25 segundos.
        val id = siguiente.getAndIncrement().toString()
        val contestacion = CompletableFuture<Pair<Int, String>>()
        // The future is registered before the event is sent, so even an immediate «responder»
        // finds its id.
        pendientes[id] = contestacion

        sendEvent("peticion", mapOf(
          "id" to id,
          "ruta" to ruta,
          "cuerpo" to String(cuerpo, Charsets.UTF_8),
          "seguro" to seguro,
        ))

        val (estado, respuesta) = try {
          contestacion.get(25, TimeUnit.SECONDS)
        } catch (e: Exception) {
          // The entry is removed on timeout, so a late «responder» finds nothing and completes no
          // future.
          pendientes.remove(id); 504 to """{"error":"El TPV no ha contestado a tiempo."}"""
        }
        escribir(sk, estado, respuesta)
      } catch (e: Exception) {
        // Una conexión rota no tiene por qué tumbar el servidor.
      }
    }
  }

  private fun leerLinea(entrada: InputStream): String? {
    val buffer = ByteArrayOutputStream()
    while (true) {
      val b = entrada.read()
      // At end of stream, a partial last line is still returned. Null only means nothing was read.
      if (b < 0) return if (buffer.size() == 0) null else buffer.toString("UTF-8")
      if (b == '\n'.code) return buffer.toString("UTF-8").trimEnd('\r')
      // The size is checked before writing, so a line of up to 8193 bytes is kept. A longer one
      // returns null, and the connection closes without a reply.
      if (buffer.size() > 8192) return null
      buffer.write(b)
    }
  }

  private fun escribirPagina(sk: Socket) {
    // This is a local copy, so the page bytes and Content-Length agree even if iniciarSeguro
    // replaces the page meanwhile.
    val pagina = this.pagina
    // Cabeceras contra el clickjacking, el MIME sniffing y la fuga del referrer; solo se permite
    // la cámara y el JavaScript va en la propia página. Sin caché.
    val cabecera =
      "HTTP/1.1 200 OK\r\n" +
      "Content-Type: text/html; charset=utf-8\r\n" +
      "Cache-Control: no-store\r\n" +
      "X-Content-Type-Options: nosniff\r\n" +
      "Referrer-Policy: no-referrer\r\n" +
      "Content-Security-Policy: default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data: blob:; media-src blob: mediastream:; connect-src 'self'; frame-ancestors 'none'; base-uri 'none'; form-action 'none'\r\n" +
      "Permissions-Policy: camera=(self)\r\n" +
      "Content-Length: ${pagina.size}\r\n" +
      "Connection: close\r\n\r\n"
    val salida = sk.getOutputStream()
    salida.write(cabecera.toByteArray(Charsets.US_ASCII))
    salida.write(pagina)
    salida.flush()
  }

  private fun escribir(sk: Socket, estado: Int, cuerpo: String) {
    val bytes = cuerpo.toByteArray(Charsets.UTF_8)
    // Other codes get the phrase "Error", but the number is still sent as given.
    val texto = when (estado) {
      200 -> "OK"; 400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"
      404 -> "Not Found"; 409 -> "Conflict"; 413 -> "Payload Too Large"; 504 -> "Gateway Timeout"
      else -> "Error"
    }
    val cabecera =
      "HTTP/1.1 $estado $texto\r\n" +
      "Content-Type: application/json; charset=utf-8\r\n" +
      "Cache-Control: no-store\r\n" +
      "Content-Length: ${bytes.size}\r\n" +
      "Connection: close\r\n\r\n"
    val salida = sk.getOutputStream()
    salida.write(cabecera.toByteArray(Charsets.US_ASCII))
    salida.write(bytes)
    salida.flush()
  }
}
