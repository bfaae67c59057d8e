package net.torrerio.desktop.calling

import net.torrerio.desktop.Env
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * SIP over WebSocket (RFC 7118) on OkHttp: subprotocol `sip`, one SIP message per text frame.
 */
class WsTransport(private val client: OkHttpClient = OkHttpClient()) : SipTransport {

    override fun open(url: String, events: SipTransport.Events): SipSocket {
        val request = Request.Builder()
            .url(Env.allow(url))
            .header("Sec-WebSocket-Protocol", "sip")
            .build()
        val ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = events.onOpen()

            override fun onMessage(webSocket: WebSocket, text: String) = events.onMessage(text)

            // OkHttp reports onClosed only once our side has closed too, so answer the server's close.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                events.onClosed(reason.ifEmpty { "closed ($code)" })

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                events.onClosed(t.message ?: t.javaClass.simpleName)
        })
        return object : SipSocket {
            override fun send(text: String): Boolean = ws.send(text)
            override fun close() { ws.close(1000, null) }
            override fun cancel() = ws.cancel()
        }
    }
}
