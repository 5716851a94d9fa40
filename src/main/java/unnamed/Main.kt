/*
 * Sets up the WebSocket server on port 9999 and the local interop server on 9998, adds the
 * listeners, then blocks.
 */
package unnamed

import Channels.Emergency
import seekdasky.kWebSocket.Server

fun main(args: Array<String>) {
    val ws = Server("0.0.0.0", 9999, null)
    ws.startInteropServer("localhost", 9998)
    ws.addListener(Channel(ws, "/chat"))
    ws.addListener(Emergency(ws))
    ws.addInteropListener(ConnectChannel)

    ws.startServer()
    ws.block()
}
