/*
 * Bounded first-in-first-out buffer: a push to a full buffer removes the oldest element before
 * adding the new one.
 */
package Collections

class Stack<T>(val size: Int) {

    var itCounter: Int = 0
    var items: MutableList<T>

    init {
        items = mutableListOf()
    }

    val isEmpty: Boolean
        get() = items.isEmpty()

    fun count(): Int = items.size


    override fun toString(): String {
        return items.toString()
    }

    fun push(element: T) {
        if (items.size == size)
            // With size 50, the 51st push removes element 0 first, so the count stays at 50.
            pull()

        items.add(element)
    }

    fun pull(): T? {
        if (isEmpty)
            return null
        else
            return items.removeAt(0)
    }

    fun remove(item: T) {
        items.remove(item)
    }

    fun toList(): List<T> { return items.toList() }

}
