// Stand-in for the maker's seekdasky.kWebSocket library (no registry serves it): the messages the program builds and reads.
package seekdasky.kWebSocket.Message

class TextMessage(val string: String) {
    override fun toString(): String = string
}

class InteropMessage(val bytes: ByteArray) {
    val string: String
        get() = String(bytes, Charsets.UTF_8)
}

fun String.buildTextMessage(): TextMessage = TextMessage(this)
