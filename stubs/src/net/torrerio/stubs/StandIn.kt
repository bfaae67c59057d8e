// Stand-in for the TorreRio gateway host (Env.PRODUCTION_API) and its SIP WebSocket service, for
// development and tests on 127.0.0.1: the JSON API under /api/app/ (Gateway.kt) and SIP over
// WebSocket at /sip (SipService.kt) on one port, seeded from stubs/seed.json. Never shipped.
//
//   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dmain.class=net.torrerio.stubs.StandInKt \
//       [-Dstandin.port=8790] [-Dstandin.seed=stubs/seed.json]
package net.torrerio.stubs

import com.torrerio.shared.network.ApiJson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.host
import io.ktor.server.request.httpMethod
import io.ktor.server.request.port
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** A started stand-in: its [port], its state ([gateway]) and [stop]. */
class StandIn(val gateway: Gateway, private val server: EmbeddedServer<*, *>, val port: Int) {
    val base get() = "http://127.0.0.1:$port"

    fun stop() = server.stop(200, 1000)

    companion object {
        fun seed(path: String = "stubs/seed.json"): Seed =
            ApiJson.decodeFromString(Seed.serializer(), File(path).readText())

        /** Serves [seed] on 127.0.0.1:[port] (0 picks a free port) without blocking. */
        fun start(seed: Seed = seed(), port: Int = 0): StandIn {
            val gateway = Gateway(seed)
            val sip = SipService(gateway)
            val conns = AtomicInteger()
            val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
                install(WebSockets)
                routing {
                    webSocket("/sip", protocol = "sip") {
                        val conn = SipService.Conn("ws#${conns.incrementAndGet()}")
                        val writer = launch { for (text in conn.out) send(Frame.Text(text)) }
                        try {
                            // Binary frames are dropped, though SIP over WebSocket lets a peer
                            // send a message in either frame type.
                            for (frame in incoming) if (frame is Frame.Text) sip.receive(conn, frame.readText())
                        } finally {
                            sip.closed(conn)
                            writer.cancel()
                        }
                    }
                    route("/api/app/{path...}") {
                        handle {
                            val path = call.parameters.getAll("path").orEmpty()
                            val bearer = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
                            val reply = gateway.handle(
                                call.request.httpMethod.value, path, { call.request.queryParameters[it] }, bearer,
                                call.receiveText(), "http://${call.request.host()}:${call.request.port()}",
                            )
                            val status = HttpStatusCode.fromValue(reply.status)
                            if (reply.bytes != null) call.respondBytes(reply.bytes, ContentType.parse(reply.type), status)
                            else call.respondText(reply.text, ContentType.Application.Json, status)
                        }
                    }
                }
            }.start(wait = false)
            val bound = runBlocking { server.engine.resolvedConnectors().first().port }
            return StandIn(gateway, server, bound)
        }
    }
}

fun main() {
    val port = System.getProperty("standin.port")?.toIntOrNull() ?: 8790
    val s = StandIn.start(StandIn.seed(System.getProperty("standin.seed") ?: "stubs/seed.json"), port)
    Gateway.log("gateway on ${s.base}/api/app/, SIP on ws://127.0.0.1:${s.port}/sip, domain ${s.gateway.domain}")
    s.gateway.accounts.forEach { a ->
        Gateway.log("account ${a.seed.account} / ${a.seed.password}: ${a.numbers.joinToString { it.e164 }}" +
            (if (a.seed.groups.isNotEmpty()) " (group ${a.seed.groups.joinToString { it.display }})" else ""))
    }
    Thread.currentThread().join()
}
