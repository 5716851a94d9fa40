/*
 * Chat message with sender name, text, location and a creation time, serialisable to a JSON
 * object.
 */
package Collections

import org.json.JSONObject

class Message {
    var user: String
    var message: String
    var timestamp: Long
    var location: List<Float>

    init {
        user = ""
        message = ""
        // Seconds since the Unix epoch, taken when the message is built.
        timestamp = System.currentTimeMillis() / 1000
        location = mutableListOf()
    }

    fun toJSON(): JSONObject {
        val json = JSONObject()

        json.put("user", user)
        json.put("message", message)
        json.put("timestamp", timestamp)
        // A two-element list [lat, long] when set by Emergency.
        json.put("location", location)

        return json
    }
}
