/*
 * Keeps track of which usernames may log into WebSocket channels. Names are registered through
 * interop messages holding "type" and "name"; a "guest" type gets a generated name. Each
 * registered (type, name) pair waits in a bounded pending list until a WebSocket client with that
 * Username calls isConnected, which moves it into the connected map. notifyDisconnect puts the
 * pair back in the pending list, so the same name can log in again. All methods that touch this
 * state are synchronized on the object, since interop and WebSocket callbacks share it.
 */
package unnamed

import Collections.Stack
import org.json.JSONObject
import seekdasky.UTF8Encoding.encode
import seekdasky.kWebSocket.Client
import seekdasky.kWebSocket.InteropEvent
import seekdasky.kWebSocket.Listeners.InteropListener
import seekdasky.kWebSocket.Message.InteropMessage

object ConnectChannel : InteropListener {
    private var lastGuestIndex = 0

    /**
     * Pending (type, name) registrations; past 500, the oldest is dropped and can no longer log
     * in.
     */
    private val notBoundYet = Stack<Pair<String, String>>(500)
    private val connected = mutableMapOf<Client, String>()

    override fun filter(e: InteropEvent): Boolean {
        try {
            val json = JSONObject(e.message.string)
            // Only objects carrying both keys reach processEvent; non-JSON input is rejected here
            // instead of throwing.
            return json.has("type") && json.has("name")
        } catch (e: Exception) {
            return false
        }
    }

    @Synchronized
    override fun processEvent(e: InteropEvent) {
        try {
            val json = JSONObject(e.message.string)
            if (json.getString("type") == "guest") {

                lastGuestIndex++
                lastGuestIndex %= 500

                val guestName = "Guest" + lastGuestIndex.toString()

                val jsonReturn = JSONObject()
                jsonReturn.put("error", false)
                jsonReturn.put("name", guestName)
                notBoundYet.push(Pair("guest", guestName))

                // The generated name is returned so the caller can log in with it.
                e.client.send(InteropMessage(jsonReturn.toString().encode()))

            } else {
                val jsonReturn = JSONObject()

                jsonReturn.put("error", false)
                jsonReturn.put("name", json.getString("name"))
                notBoundYet.push(Pair(json.getString("type"), json.getString("name")))

                e.client.send(InteropMessage(jsonReturn.toString().encode()))
            }
        } catch (ex: Exception) {
            // Any failure, such as a missing or non-string field, is answered with {"error":
            // true}.
            val jsonReturn = JSONObject()

            jsonReturn.put("error", true)
            e.client.send(InteropMessage(jsonReturn.toString().encode()))
        }
    }

    @Synchronized
    fun isConnected(client: Client): Boolean {
        // A client that is already bound passes without checking its Username again.
        connected.forEach {
            if (it.key == client)
                return true
        }

        notBoundYet.toList().forEach {
            if (it.second == client.data["Username"]) {
                // Binding consumes the pending entry, so one registration lets only one client in
                // at a time.
                connected[client] = it.first
                notBoundYet.remove(it)
                return true
            }
        }

        return false
    }

    @Synchronized
    fun notifyDisconnect(client: Client) {
        val clientType = connected[client]

        if (clientType != null) {
            // Returns the pair to the pending list so the same name can reconnect later.
            notBoundYet.push(Pair(clientType, client.data["Username"].toString()))
            connected.remove(client)
        }
    }
}
