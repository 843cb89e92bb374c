package unnamed

/** Shared state: the empty arrays of an empty ArraySet. */
object EmptyArrays {
    @JvmField
    val INTS = IntArray(0)

    @JvmField
    val OBJECTS = arrayOfNulls<Any?>(0)
}
