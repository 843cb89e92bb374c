package unnamed

/** Shared state: the integrity manager factory, made once, and the empty arrays of an empty ArraySet. */
object jw0 {
    @JvmField
    var a: sh0? = null

    @JvmField
    val b = IntArray(0)

    @JvmField
    val c = arrayOfNulls<Any?>(0)
}
