/*
 * Runs one WebSocket chat room per "/emergency/<name>" URL, where every room keeps a short message
 * history. A client connects, then sends {"name": ...}; the name is only accepted once
 * ConnectChannel has bound it, and the client then gets a plain success reply and the room's
 * history. After login, each {"message", "location"} object is stored in the room's history and
 * sent to every logged-in client of that room, the sender included. The client list and the
 * history map are shared across listener callbacks, so they use concurrent collections, and each
 * history is locked while it is read or pushed.
 */
package Channels

import Collections.Message
import Collections.Stack
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import seekdasky.kWebSocket.Client
import seekdasky.kWebSocket.Event
import seekdasky.kWebSocket.Listeners.AsynchronousListener
import seekdasky.kWebSocket.Message.buildTextMessage
import seekdasky.kWebSocket.Server
import unnamed.ConnectChannel

class Emergency(val serv: Server) : AsynchronousListener() {
    /**
     * Copy-on-write list, so the broadcast loop in processEvent can iterate while clients connect
     * or leave.
     */
    var clients: MutableList<Client>
    /**
     * Room name to history of (sender, message) pairs; a room's entry is created on the first
     * connection to it.
     */
    val messages: MutableMap<String, Stack<Pair<Client, Message>>>

    init {
        clients = CopyOnWriteArrayList()
        messages = ConcurrentHashMap<String, Stack<Pair<Client, Message>>>()
    }

    override fun filter(c: Client): Boolean {
        // The greedy group runs to the end of the URL, so any URL containing "/emergency/" gives
        // exactly one match.
        val regex = "\\/emergency\\/(.*)".toRegex()
        val result = regex.findAll(c.URL)
        if (result.count() == 1) return true
        else return false
    }

    override fun processClosed(e: Event) {
        clients.remove(e.client)
        ConnectChannel.notifyDisconnect(e.client)
        println("A client disconnected (" + clients.size.toString() + " clients connected)")
    }

    override fun processConnection(c: Client) {
        clients.add(c)
        val regex = "\\/emergency\\/(.*)".toRegex()
        // Room name is the text after the first "/emergency/": "/emergency/fire" gives "fire", and
        // "/emergency/" gives "".
        val result = regex.findAll(c.URL).elementAt(0).groups[1]?.value ?: ""

        if (messages[result] == null)
            // History holds the latest 50 messages; older ones are dropped by Stack.push.
            messages[result] = Stack(50)

        // A room name already stored on the client is kept.
        if (c.data["emergencyChannel"] == null)
            c.data["emergencyChannel"] = result

        // Every new connection must log in through processEvent before its messages are handled.
        c.data["IsLogged"] = false
    }

    override fun processEvent(e: Event) {
        println(e.message.toString())

        try {
            val json = JSONObject(e.message.string)

            // A "close" object is ignored whether or not the client is logged in.
            if (json.has("close"))
                return
            else if (e.client.data["IsLogged"] != true) {
                if (json.has("name") && json.getString("name") != null) {
                    e.client.data["Username"] = json.getString("name")

                    // Succeeds only if the name was registered over the interop channel, or this
                    // client is already bound.
                    if (ConnectChannel.isConnected(e.client)) {
                        println("Emergency connection (" + clients.size.toString() + " clients connected)")

                        e.client.data["IsLogged"] = true

                        // JSON answer
                        run {
                            val answer = JSONObject()
                            answer.put("error", false)
                            // Two answers go out on success: a plain acknowledgement first, then
                            // the history.
                            e.client.send(answer.toString().buildTextMessage())
                        }

                        val array = JSONArray()
                        messages[e.client.data["emergencyChannel"]]?.let { chanMessages ->
                            synchronized(chanMessages) {
                                chanMessages.toList().forEach {
                                    // Each message is wrapped in its own one-element array, the
                                    // same shape used for live broadcasts.
                                    array.put(JSONArray(listOf(it.second.toJSON())))
                                }
                            }
                        }

                        run {
                            val answer = JSONObject()
                            answer.put("error", false)
                            answer.put("data", array)
                            e.client.send(answer.toString().buildTextMessage())
                        }
                    } else {
                        // JSON answer
                        val answer = JSONObject()
                        answer.put("error", "Invalid credentials")
                        e.client.send(answer.toString().buildTextMessage())
                    }
                } else {
                    // Send error
                    val answer = JSONObject()
                    answer.put("error", "You must send your credential before sending anything else")
                    e.client.send(answer.toString().buildTextMessage())
                }

                return
            } else if (json.has("message")) {
                val stack = messages[e.client.data["emergencyChannel"]]
                val message = Message()

                if (stack != null) {
                    message.user = e.client.data["Username"].toString()
                    message.message = json.getString("message")

                    // "location" must be an array of two numbers; a missing or non-numeric value
                    // throws and ends up in the catch below.
                    val lat = (json.getJSONArray("location").get(0) as Number).toFloat()
                    val long = (json.getJSONArray("location").get(1) as Number).toFloat()

                    message.location = mutableListOf(lat, long)
                    synchronized(stack) {
                        stack.push(Pair(e.client, message))
                    }
                }

                run {
                    val array = JSONArray()
                    array.put(JSONArray(listOf(message.toJSON())))

                    val answer = JSONObject()
                    answer.put("error", false)
                    answer.put("data", array)

                    // Only logged-in clients in the sender's room receive it, including the
                    // sender.
                    clients.forEach {
                        if (it.data["IsLogged"] == true && it.data["emergencyChannel"] == e.client.data["emergencyChannel"])
                            it.send(answer.toString().buildTextMessage())
                    }
                }
            } else {
                println("unknown JSON: " + json.toString())
            }
        } catch (e: Exception) {
            // Any parse or send failure is only logged; the client receives no error reply.
            e.printStackTrace()
        }
    }
}
