package unnamed

/** Shared state: the empty arrays of an empty ArraySet. */
object jw0 {
    @JvmField
    val b = IntArray(0)

    @JvmField
    val c = arrayOfNulls<Any?>(0)
}
