package unnamed

import android.os.Parcel
import android.os.Parcelable

/** Base of the parcel records; none holds file descriptors. */
abstract class ParcelableEntity : Parcelable {
    override fun describeContents() = 0
}

/**
 * Tagged parcel writer. A field is a header int (size shl 16 or id) and its bytes; in the long form
 * the high half is 0xFFFF and the size is the next int. A null value writes no field.
 */
object ParcelWriter {
    @JvmStatic
    fun writeHeader(p: Parcel, id: Int, size: Int) {
        if (size < 0xFFFF) return p.writeInt(size shl 16 or id)
        p.writeInt(-0x10000 or id)
        p.writeInt(size)
    }

    /** Opens a long-form field whose size [endObject] fills in; returns where its bytes start. */
    @JvmStatic
    fun beginObject(p: Parcel, id: Int): Int {
        writeHeader(p, id, 0xFFFF)
        return p.dataPosition()
    }

    @JvmStatic
    fun endObject(p: Parcel, start: Int) {
        val end = p.dataPosition()
        p.setDataPosition(start - 4)
        p.writeInt(end - start)
        p.setDataPosition(end)
    }

    private inline fun <T : Any> field(p: Parcel, id: Int, value: T?, write: (T) -> Unit) {
        if (value == null) return
        val start = beginObject(p, id)
        write(value)
        endObject(p, start)
    }

    @JvmStatic
    fun writeString(p: Parcel, id: Int, s: String?) = field(p, id, s) { p.writeString(it) }

    @JvmStatic
    fun writeList(p: Parcel, id: Int, list: List<*>?) = field(p, id, list) { p.writeList(it) }

    @JvmStatic
    fun writeParcelable(p: Parcel, id: Int, v: Parcelable?, flags: Int) = field(p, id, v) { it.writeToParcel(p, flags) }
}

private fun size(p: Parcel, header: Int) = if (header ushr 16 == 0xFFFF) p.readInt() else header ushr 16

/** Reads an object ParcelWriter wrote: each field's value as [read] reads it by id; unread bytes are skipped. */
private fun readFields(p: Parcel, read: (Int) -> Any?): Map<Int, Any?> {
    val fields = HashMap<Int, Any?>()
    val end = size(p, p.readInt()) + p.dataPosition()
    while (p.dataPosition() < end) {
        val header = p.readInt()
        val next = size(p, header) + p.dataPosition()
        fields[header and 0xFFFF] = read(header and 0xFFFF)
        p.setDataPosition(next)
    }
    return fields
}

/** CREATOR of the records ParcelWriter writes; [kind] picks one: 1 StatusListResult, 2 StatusDetail, 14 SessionInfo. */
@Suppress("UNCHECKED_CAST")
open class IndexedParcelCreator<T>(private val kind: Int) : Parcelable.Creator<T> {
    override fun createFromParcel(p: Parcel): T = when (kind) {
        1 -> readFields(p) {
            when (it) {
                2 -> p.readArrayList(javaClass.classLoader, Any::class.java)
                3 -> StatusDetail.CREATOR.createFromParcel(p)
                else -> p.readInt()
            }
        }.let { StatusListResult(it[1] as Int, it[2] as ArrayList<*>?, it[3] as StatusDetail?) }
        2 -> readFields(p) { if (it == 2) p.readString() else p.readInt() }.let { StatusDetail(it[1] as Int, it[2] as String?) }
        else -> readFields(p) { if (it == 4 || it == 5) p.readLong() else if (it == 6 || it == 7) p.readString() else p.readInt() }.let {
            SessionInfo(it[1] as Int, it[2] as Int, it[3] as Int, it[4] as Long, it[5] as Long, it[6] as String?, it[7] as String?, it[8] as Int, it[9] as Int)
        }
    } as T

    override fun newArray(size: Int) = when (kind) {
        1 -> arrayOfNulls<StatusListResult>(size)
        2 -> arrayOfNulls<StatusDetail>(size)
        else -> arrayOfNulls<SessionInfo>(size)
    } as Array<T?>
}

class TypedParcelCreator<T>(kind: Int) : IndexedParcelCreator<T>(kind)

/** What StatusListResult's pendingIntent holds, written as the records are. */
data class StatusDetail(@JvmField val code: Int, @JvmField val message: String?) : ParcelableEntity() {
    override fun writeToParcel(p: Parcel, flags: Int) {
        val start = ParcelWriter.beginObject(p, 20293)
        ParcelWriter.writeHeader(p, 1, 4)
        p.writeInt(code)
        ParcelWriter.writeString(p, 2, message)
        ParcelWriter.endObject(p, start)
    }

    companion object {
        @JvmField
        val CREATOR = IndexedParcelCreator<StatusDetail>(2)
    }
}
