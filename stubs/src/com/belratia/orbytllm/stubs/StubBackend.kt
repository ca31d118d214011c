package com.belratia.orbytllm.stubs

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ServerSocketFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.conscrypt.Conscrypt
import org.json.JSONObject

/**
 * STAND-IN, not the real backends: one HTTPS server inside the test JVM on 127.0.0.1:443 that
 * answers for the app's three fixed hosts (chat-host.example, moderation.example,
 * support.example) from in-memory state seeded at start. Each host's endpoints live in their own
 * [Area] (ChatHost, ModerationHost, SupportHost, CodeHost); every answer is computed from that
 * state and the request.
 *
 * - Names: surefire's argLine (and the README's start command) set -Djdk.net.hosts.file=stubs/hosts,
 *   which maps the three hosts to 127.0.0.1; the app's URLs carry no port, so the server listens
 *   on 443 (root needed).
 * - TLS: a CA and a leaf certificate for the three names are made at start; the CA is written next
 *   to the JDK's own CAs into a trust store that javax.net.ssl.trustStore* point at, so every
 *   OkHttpClient built AFTER start() trusts it: start before the app's API objects are first used.
 * - One per JVM: call it through [Stubs], which loads this class outside the Robolectric sandboxes.
 *   Its public API uses JDK types only, since callers live in other class loaders.
 */
object StubBackend {
    const val CHAT = "chat-host.example"
    const val MODERATION = "moderation.example"
    const val SUPPORT = "support.example"
    private val HOSTS = listOf(CHAT, MODERATION, SUPPORT)

    /** The key moderation.example, support.example and chat-host.example/api/code accept. */
    const val DEFAULT_KEY = "test-key"
    @Volatile var key: String = DEFAULT_KEY

    /** One host's (or one feature's) endpoints, state and test controls. */
    interface Area {
        /** The prefix of this area's control commands, e.g. "chat" for "chat.feedback". */
        val name: String
        fun routes()
        /** Clears the state and seeds it again. */
        fun reset()
        /** Answers a test's control command (without the prefix); null for an unknown one. */
        fun control(cmd: String, arg: String?): String?
    }

    private val areas: List<Area> = listOf(ChatHost, ModerationHost, ModerationSearchHost, SupportHost, CodeHost)

    private val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    @Volatile private var server: MockWebServer? = null

    /** Starts the server once per class loader (so once per JVM through [Stubs]); returns its port. */
    @JvmStatic
    @Synchronized
    fun start(): Int {
        server?.let { return it.port }
        val thread = Thread.currentThread()
        val oldCcl = thread.contextClassLoader
        thread.contextClassLoader = StubBackend::class.java.classLoader
        try {
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("stubs test CA").build()
            val leaf = HeldCertificate.Builder().commonName(CHAT)
                .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }
                .addSubjectAlternativeName("localhost")
                .signedBy(ca)
                .build()
            trust(ca)
            val s = MockWebServer()
            // Server-side TLS pinned to Conscrypt: a SunJSSE handshake while Robolectric has
            // Conscrypt first breaks SunJSSE for the whole JVM.
            val certs = HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build()
            val tls = SSLContext.getInstance("TLS", Conscrypt.newProvider())
            tls.init(arrayOf(certs.keyManager), arrayOf(certs.trustManager), null)
            s.useHttps(tls.socketFactory, false)
            s.dispatcher = Router
            s.serverSocketFactory = NoDelayServerSockets
            // HTTP/1.1 only: a POST goes out in one write, with no delayed-ACK wait.
            s.protocols = listOf(Protocol.HTTP_1_1)
            s.protocolNegotiationEnabled = false
            val port = Integer.getInteger("stubs.port", 443)
            try {
                s.start(InetAddress.getByAddress("localhost", byteArrayOf(127, 0, 0, 1)), port)
            } catch (e: java.net.BindException) {
                throw IllegalStateException("stubs: cannot bind 127.0.0.1:$port (another JVM serving it? not root?)", e)
            }
            areas.forEach { it.routes() }
            reset()
            server = s
            return s.port
        } finally {
            thread.contextClassLoader = oldCcl
        }
    }

    /** TCP_NODELAY on accepted sockets, else each response body waits for a delayed ACK. */
    private object NoDelayServerSockets : ServerSocketFactory() {
        private class NoDelay : ServerSocket() {
            override fun accept(): Socket = super.accept().apply { tcpNoDelay = true }
        }
        override fun createServerSocket(): ServerSocket = NoDelay()
        override fun createServerSocket(port: Int): ServerSocket = NoDelay().apply { bind(InetSocketAddress(port)) }
        override fun createServerSocket(port: Int, backlog: Int): ServerSocket =
            NoDelay().apply { bind(InetSocketAddress(port), backlog) }
        override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?): ServerSocket =
            NoDelay().apply { bind(InetSocketAddress(address, port), backlog) }
    }

    /** Seeds every area's state again, clears the request log and restores the key. */
    @JvmStatic
    @Synchronized
    fun reset() {
        log.clear()
        key = DEFAULT_KEY
        ModerationData.reset()
        areas.forEach { it.reset() }
    }

    /** A test's command "area.cmd" with an optional argument (JSON or plain text); the answer is text. */
    @JvmStatic
    fun control(cmd: String, arg: String?): String? {
        if (cmd == "key") { key = arg ?: DEFAULT_KEY; return key }
        val area = areas.firstOrNull { cmd.startsWith(it.name + ".") } ?: error("stubs: no area for $cmd")
        return area.control(cmd.substringAfter('.'), arg)
    }

    /** "METHOD host path -> code" of every request since the last reset(), oldest first. */
    @JvmStatic
    fun requests(): List<String> = synchronized(log) { log.toList() }

    private fun trust(ca: HeldCertificate) {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
        runCatching { KeyStore.getInstance(cacerts, password) }.getOrNull()?.let { jdk ->
            for (alias in jdk.aliases()) if (jdk.isCertificateEntry(alias)) store.setCertificateEntry(alias, jdk.getCertificate(alias))
        }
        store.setCertificateEntry("stubs-test-ca", ca.certificate)
        val file = File.createTempFile("stubs-truststore", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, password) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", String(password))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    // ---- routing --------------------------------------------------------------------------------

    /** One request: [path] without query, [body] as text. */
    class Call(val host: String, val method: String, val path: String, val request: RecordedRequest) {
        val body: String = request.body.readUtf8()
        fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
    }

    private class Route(val host: String, val method: String, val path: Regex, val auth: Boolean,
                        val handle: (Call, MatchResult) -> MockResponse)

    private val routes = mutableListOf<Route>()

    /** Adds an endpoint; [auth] ones answer 401 unless `Authorization: Bearer <key>` matches. */
    fun route(host: String, method: String, path: String, auth: Boolean = true,
              handle: (Call, MatchResult) -> MockResponse) {
        routes += Route(host, method, Regex(path), auth, handle)
    }

    fun json(code: Int, body: Any): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    fun ok(body: Any): MockResponse = json(200, body)

    fun error(code: Int, message: String): MockResponse = json(code, JSONObject().put("error", message))

    private object Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            server?.takeRequest(0, TimeUnit.SECONDS) // MockWebServer queues every request: drain it
            val host = (request.getHeader("Host") ?: "").substringBefore(':')
            val method = request.method ?: ""
            val path = (request.path ?: "").substringBefore('?')
            val call = Call(host, method, path, request)
            val response = try {
                val candidates = routes.filter { it.host == host }.mapNotNull { r -> r.path.matchEntire(path)?.let { r to it } }
                val hit = candidates.firstOrNull { it.first.method == method }
                when {
                    candidates.isEmpty() -> error(404, "stubs: no route for $host $path")
                    hit == null -> error(405, "stubs: $method not allowed on $host $path")
                    hit.first.auth && request.getHeader("Authorization") != "Bearer $key" -> error(401, "invalid api key")
                    else -> synchronized(StubBackend) { hit.first.handle(call, hit.second) }
                }
            } catch (e: Exception) {
                error(500, "stubs: ${e.javaClass.simpleName}: ${e.message}")
            }
            log += "$method $host ${request.path} -> ${response.status.split(' ').getOrNull(1)}"
            return response
        }
    }
}
