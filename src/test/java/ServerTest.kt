/*
 * Exercises the whole program end to end through real sockets: WebSocket clients on port 9999 and
 * line-based JSON on the interop port 9998. The server is started once in a daemon thread and
 * shared by every test. Logging in follows the program's order: announce the name over interop,
 * open the socket and send the name, then read the success reply and the history that follows it.
 */
import Collections.Stack
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.Socket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// Starts the program as Main.kt joins it, once, and talks to it over real sockets.
class ServerTest {
    companion object {
        init {
            // A companion initializer runs once when the class loads, so every test shares one
            // server; the daemon thread lets the JVM exit afterwards.
            thread(isDaemon = true) { unnamed.main(arrayOf()) }
        }
    }

    init {
        // Retries every 100 ms, with no limit, until the WebSocket port accepts a connection.
        while (runCatching { Socket("localhost", 9999).close() }.isFailure) Thread.sleep(100)
    }

    class Ws(path: String) : WebSocketClient(URI("ws://localhost:9999$path")) {
        val received = LinkedBlockingQueue<String>()
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { received.add(message) }
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(ex: Exception) {}
        /**
         * Waits at most 5 seconds; on timeout poll gives null, so a missing reply errors instead
         * of hanging.
         */
        fun next(): JSONObject = JSONObject(received.poll(5, TimeUnit.SECONDS))
        /**
         * Takes whatever arrives next as the reply, so any earlier unread messages must be
         * consumed first.
         */
        fun ask(json: String): JSONObject { send(json); return next() }
    }

    /**
     * Uses one TCP connection per request line and reads exactly one reply line.
     */
    fun interop(line: String): Map<String, Any> = Socket("localhost", 9998).use {
        it.getOutputStream().write("$line\n".toByteArray())
        JSONObject(it.getInputStream().bufferedReader().readLine()).toMap()
    }

    fun open(path: String) = Ws(path).apply { connectBlocking() }

    // Announces the name (unless told not to), logs it in and gives the client with the history it got.
    fun login(path: String, name: String, announce: Boolean = true): Pair<Ws, JSONArray> {
        if (announce) interop("""{"type":"user","name":"$name"}""")
        val client = open(path)
        assertEquals(false, client.ask("""{"name":"$name"}""")["error"])
        // A successful login sends two messages; the second carries the history under data.
        return Pair(client, client.next().getJSONArray("data"))
    }

    /**
     * Messages arrive as data:[[message]], so this digs out the first one.
     */
    fun first(data: JSONObject) = data.getJSONArray("data").getJSONArray(0).getJSONObject(0)

    @Test
    fun interopAnnouncesUsersAndGuests() {
        assertEquals(mapOf("error" to false, "name" to "ann"), interop("""{"type":"user","name":"ann"}"""))
        // A guest gets a generated name such as Guest12.
        assertEquals(true, Regex("Guest\\d+").matches(interop("""{"type":"guest","name":""}""")["name"] as String))
        assertEquals(mapOf("error" to true), interop("""{"type":1,"name":"x"}"""))
    }

    @Test
    fun chatRoomSharesMessagesAndHistory() {
        val (alice, _) = login("/chat", "alice")
        // Reusing alice's name on a new socket without a new announcement is refused.
        assertEquals("Invalid credentials", open("/chat").ask("""{"name":"alice"}""")["error"])
        val (bob, _) = login("/chat", "bob")
        alice.send("""{"message":"hello"}""")
        assertEquals("alice", first(bob.next())["user"])
        val (_, history) = login("/chat", "carol")
        // Other tests share the server and its history, so only the newest entry, the last one, is
        // checked.
        assertEquals("hello", history.getJSONArray(history.length() - 1).getJSONObject(0)["message"])
    }

    @Test
    fun emergencyChannelsStayApart() {
        val (fire1, _) = login("/emergency/fire", "fire1")
        val (fire2, _) = login("/emergency/fire", "fire2")
        val (flood, _) = login("/emergency/flood", "flood1")
        val sent = first(fire1.ask("""{"message":"smoke","location":[48.5,2]}"""))
        // The values are compared as doubles because the 2 comes back as an integer.
        assertEquals(listOf(48.5, 2.0), sent.getJSONArray("location").toList().map { (it as Number).toDouble() })
        assertEquals("smoke", first(fire2.next())["message"])
        // Another path is a separate channel, so nothing may arrive within 500 ms.
        assertNull(flood.received.poll(500, TimeUnit.MILLISECONDS))
        fire2.closeBlocking()
        val (_, history) = login("/emergency/fire", "fire2", announce = false)
        assertEquals("fire1", history.getJSONArray(0).getJSONObject(0)["user"])
    }

    @Test
    fun loginMistakesAreRefused() {
        for (path in listOf("/chat", "/emergency/fire")) {
            val client = open(path)
            assertEquals("You must send your credential before sending anything else", client.ask("""{"message":"hi"}""")["error"])
            assertEquals("Invalid credentials", client.ask("""{"name":"nobody"}""")["error"])
        }
    }

    @Test
    fun stackKeepsOnlyItsLastItems() {
        val stack = Stack<Int>(2)
        listOf(1, 2, 3).forEach { stack.push(it) }
        // With capacity 2, pushing 1, 2, 3 drops the oldest and keeps the order.
        assertEquals(listOf(2, 3), stack.toList())
    }
}
