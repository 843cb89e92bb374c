package unnamed

/** ArraySet's storage: allocation, and the binary search over its sorted hashes. */
object ArraySetStorage {
    @JvmStatic
    fun allocArrays(set: ArraySet<*>, size: Int) {
        set.hashes = IntArray(size)
        set.values = arrayOfNulls(size)
    }

    /** The index of key, or the bitwise complement of where it would be inserted. */
    @JvmStatic
    fun indexOf(set: ArraySet<*>, key: Any?, hash: Int): Int {
        val n = set._size
        if (n == 0) return 0.inv()
        val index = set.hashes.binarySearch(hash, 0, n)
        if (index < 0) return index
        if (key == set.values[index]) return index
        // Entries of the same hash lie next to each other; look on both sides.
        var end = index + 1
        while (end < n && set.hashes[end] == hash) {
            if (key == set.values[end]) return end
            end++
        }
        var i = index - 1
        while (i >= 0 && set.hashes[i] == hash) {
            if (key == set.values[i]) return i
            i--
        }
        return end.inv()
    }
}
