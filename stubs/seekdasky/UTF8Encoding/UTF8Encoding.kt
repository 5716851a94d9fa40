// Stand-in for the maker's seekdasky.UTF8Encoding, which no registry serves: only the call the program makes.
package seekdasky.UTF8Encoding

fun String.encode(): ByteArray = toByteArray(Charsets.UTF_8)
