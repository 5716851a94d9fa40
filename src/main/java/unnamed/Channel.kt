/*
 * Runs one WebSocket path as a chat room. Clients whose URL equals path must first log in by name,
 * which ConnectChannel.isConnected checks. After that they may post messages, which go to every
 * logged-in client and into a bounded history. Login state sits in each client's data map under
 * IsLogged and Username, and the history is read and written only under the lock on messages.
 */
package unnamed

import Collections.Message
import Collections.Stack
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import seekdasky.kWebSocket.Client
import seekdasky.kWebSocket.Event
import seekdasky.kWebSocket.Listeners.AsynchronousListener
import seekdasky.kWebSocket.Message.buildTextMessage
import seekdasky.kWebSocket.Server

class Channel(val serv: Server, val path: String) : AsynchronousListener() {
    /**
     * A copy-on-write list, so the broadcast loop walks a snapshot while clients connect or leave.
     */
    var clients: MutableList<Client>
    val messages: Stack<Pair<Client, Message>>

    init {
        clients = CopyOnWriteArrayList()
        // ServerTest expects a Stack to keep only its most recent pushes; here that is the last
        // 50.
        messages = Stack(50)
    }

    override fun filter(c: Client): Boolean {
        return c.URL == path
    }

    override fun processClosed(e: Event) {
        clients.remove(e.client)
        ConnectChannel.notifyDisconnect(e.client)
        println("A client disconnected (" + clients.size.toString() + " clients connected)")
    }

    override fun processConnection(c: Client) {
        clients.add(c)
        // Every client starts logged out, and processEvent checks this flag before anything else.
        c.data["IsLogged"] = false
    }

    override fun processEvent(e: Event) {
        try {
            val json = JSONObject(e.message.string)
            val answer = JSONObject()
            answer.put("error", false)

            if (json.has("close"))
                return
            else if (e.client.data["IsLogged"] != true) {
                if (!json.has("name")) {
                    answer.put("error", "You must send your credential before sending anything else")
                } else {
                    // The name is stored before the check, so a refused attempt still replaces it.
                    e.client.data["Username"] = json.getString("name")

                    if (ConnectChannel.isConnected(e.client)) {
                        println("Chat connection (" + clients.size.toString() + " clients connected)")

                        e.client.data["IsLogged"] = true
                        // This is the first reply of a successful login. The send after this block
                        // repeats answer with data added, so the client gets {"error":false} and
                        // then {"error":false,"data":[...]}.
                        e.client.send(answer.toString().buildTextMessage())

                        val array = JSONArray()
                        synchronized(messages) {
                            messages.toList().forEach {
                                // Each entry becomes [[message]], the same shape a live broadcast
                                // uses, so clients read history and new messages alike.
                                array.put(JSONArray(listOf(it.second.toJSON())))
                            }
                        }
                        answer.put("data", array)
                    } else {
                        answer.put("error", "Invalid credentials")
                    }
                }
                e.client.send(answer.toString().buildTextMessage())
            } else if (json.has("message")) {
                val message = Message()
                message.user = e.client.data["Username"].toString()
                message.message = json.getString("message")

                synchronized(messages) {
                    messages.push(Pair(e.client, message))
                }

                answer.put("data", JSONArray(listOf(JSONArray(listOf(message.toJSON())))))
                // The sender is included, so it gets its own message back.
                clients.forEach {
                    if (it.data["IsLogged"] == true)
                        it.send(answer.toString().buildTextMessage())
                }
            } else {
                println("unknown JSON: " + json.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
