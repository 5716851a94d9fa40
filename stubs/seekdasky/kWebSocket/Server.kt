// Stand-in for the maker's seekdasky.kWebSocket library (no registry serves it): the WebSocket protocol is
// Java-WebSocket's; the interop server takes one UTF-8 message a line, each way, over plain TCP.
package seekdasky.kWebSocket

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import seekdasky.UTF8Encoding.encode
import seekdasky.kWebSocket.Listeners.AsynchronousListener
import seekdasky.kWebSocket.Listeners.InteropListener
import seekdasky.kWebSocket.Message.InteropMessage
import seekdasky.kWebSocket.Message.TextMessage
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class Client(private val socket: WebSocket, val URL: String) {
    val data = mutableMapOf<String, Any>()

    fun send(message: TextMessage) = socket.send(message.string)
}

class Event(val client: Client, val message: TextMessage)

class InteropClient(private val output: OutputStream) {
    fun send(message: InteropMessage) {
        output.write(message.bytes + '\n'.code.toByte())
        output.flush()
    }
}

class InteropEvent(val client: InteropClient, val message: InteropMessage)

// The third argument, passed null by Main.kt, is not used here. Listeners are called one at a time.
class Server(host: String, port: Int, options: Any?) {
    private val listeners = mutableListOf<AsynchronousListener>()
    private val interopListeners = mutableListOf<InteropListener>()

    private val server = object : WebSocketServer(InetSocketAddress(host, port)) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            synchronized(this@Server) {
                val client = Client(conn, handshake.resourceDescriptor)
                val listener = listeners.firstOrNull { it.filter(client) } ?: return conn.close()
                conn.setAttachment(Pair(client, listener))
                listener.processConnection(client)
            }
        }

        override fun onMessage(conn: WebSocket, message: String) = dispatch(conn, message, false)

        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = dispatch(conn, reason, true)

        override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

        override fun onStart() {}
    }
    private val serverThread = Thread(server)

    init {
        server.isReuseAddr = true
    }

    private fun dispatch(conn: WebSocket, text: String, closed: Boolean) {
        synchronized(this) {
            val (client, listener) = conn.getAttachment<Pair<Client, AsynchronousListener>>() ?: return
            val event = Event(client, TextMessage(text))
            if (closed) listener.processClosed(event) else listener.processEvent(event)
        }
    }

    fun startInteropServer(host: String, port: Int) {
        val interop = ServerSocket(port, 50, InetAddress.getByName(host))
        thread(isDaemon = true) {
            while (true) {
                val socket = interop.accept()
                thread(isDaemon = true) {
                    val client = InteropClient(socket.getOutputStream())
                    socket.use {
                        it.getInputStream().bufferedReader().forEachLine { line ->
                            val event = InteropEvent(client, InteropMessage(line.encode()))
                            synchronized(this) {
                                interopListeners.filter { l -> l.filter(event) }.forEach { l -> l.processEvent(event) }
                            }
                        }
                    }
                }
            }
        }
    }

    fun addListener(listener: AsynchronousListener) = synchronized(this) { listeners.add(listener) }

    fun addInteropListener(listener: InteropListener) = synchronized(this) { interopListeners.add(listener) }

    fun startServer() = serverThread.start()

    fun block() = serverThread.join()
}
