package unnamed

/** ArraySet's iterator; remove takes out the element last returned. */
class ArraySetIterator<T>(private val set: ArraySet<T>) : MutableIterator<T> {
    private var index = 0
    private var canRemove = false

    override fun hasNext() = index < set._size

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        canRemove = true
        @Suppress("UNCHECKED_CAST")
        return set.values[index++] as T
    }

    override fun remove() {
        check(canRemove)
        canRemove = false
        set.removeAt(--index)
    }
}
