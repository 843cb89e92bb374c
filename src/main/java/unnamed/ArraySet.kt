/*
 * Keeps a set of unique elements in two parallel arrays, one of hash codes and one of the
 * elements, with _size marking how many leading slots are live. The lookups in add, contains and
 * remove all go through ArraySetStorage.indexOf, which gives either a matching slot or the
 * complemented insertion point. That slot is then filled, or closed, by shifting the tail of both
 * arrays together. add grows the arrays by about half when they are full, and removeAt moves to
 * smaller arrays when fewer than a third of the slots are in use. add, addAll and removeAt compare
 * the size read at entry with _size before committing, and throw ConcurrentModificationException
 * when they differ.
 */
package unnamed

import java.util.ConcurrentModificationException

/**
 * A [MutableSet] backed by an array of element hashes and a parallel array of the elements.
 */
class ArraySet<T>(initialCapacity: Int) : MutableSet<T> {

    /**
     * Number of live slots: indexes 0 until _size of both arrays hold elements, and removeAt nulls
     * the values slot it vacates.
     */
    @JvmField
    var _size: Int = 0

    /**
     * Hash of each live element, at the same index as in values, with 0 standing for null; its
     * length is the capacity that add compares with _size before growing.
     */
    @JvmField
    var hashes: IntArray = EmptyArrays.INTS

    /**
     * Elements are stored as Any? so instances can share EmptyArrays.OBJECTS, and are cast to T
     * only when returned.
     */
    @JvmField
    var values: Array<Any?> = EmptyArrays.OBJECTS

    /**
     * With no positive capacity the set starts on the shared empty arrays and allocates on the first add.
     */
    init {
        if (initialCapacity > 0) {
            ArraySetStorage.allocArrays(this, initialCapacity)
        }
    }

    fun toArray(): Array<Any?> {
        // Copies only the live prefix, so the returned array has exactly size slots and changing
        // it leaves the set untouched.
        return values.copyOfRange(0, size)
    }

    @Suppress("UNCHECKED_CAST")
    fun <E> toArray(os: Array<E>) : Array<E> {
        var array = os as Array<Any?>
        val SIZE = this._size
        // Follows the Collection.toArray(T[]) convention: a too-small argument is replaced by a
        // new array of its own component type, and a larger one gets a null right after the last
        // element; for example, 3 elements in a length-5 array leave index 3 null and index 4
        // untouched.
        if (array.size < SIZE) {
            @Suppress("UNCHECKED_CAST")
            array = java.lang.reflect.Array.newInstance(array.javaClass.componentType, SIZE) as Array<Any?>
        } else if (array.size > SIZE) {
            array[SIZE] = null
        }
        values.copyInto(array, 0, 0, _size);

        return array as Array<E>
    }

    fun removeAt(index: Int): T {
        val oldSize = this._size
        val ret = values[index]
        if (oldSize <= 1) {
            clear()
        } else {
            val nSize = oldSize - 1
            // SIZE_BASE is 8 only when capacity is above 8 and under a third of it is in use,
            // which picks the shrinking branch; otherwise elements shift in place. For example,
            // capacity 24 with oldSize 7 shrinks to 8 slots, and capacity 36 with oldSize 11
            // shrinks to 11 + 5 = 16.
            val SIZE_BASE = if (hashes.size > 8 && oldSize < hashes.size / 3) 8 else Int.MAX_VALUE
            if (SIZE_BASE != Int.MAX_VALUE) {
                // Shrink the storage

                val n = if (oldSize > 8) {
                    oldSize + (oldSize shr 1)
                } else {
                    SIZE_BASE
                }

                val ohashes = hashes
                val oarray = values
                hashes = IntArray(n)
                values = arrayOfNulls(n)
                // Copies the slots before index, then those after it moved one place left, so the
                // removed element is dropped during the copy and the order of the rest is kept.
                if (index > 0) {
                    ohashes.copyInto(hashes, 0, 0, index)
                    oarray.copyInto(values, 0, 0, index)
                }

                if (index < nSize) {
                    ohashes.copyInto(hashes, index, index + 1, oldSize)
                    oarray.copyInto(values, index, index + 1, oldSize)
                }
            } else {
                if (index < nSize) {
                    // Shifts the tail left by one within the same arrays, which leaves a duplicate
                    // in the old last slot; the next line clears it so values keeps no stale
                    // reference.
                    hashes.copyInto(hashes, index, index + 1, oldSize)
                    values.copyInto(values, index, index + 1, oldSize)
                }
                values[oldSize - 1] = null
            }

            // _size is checked against the size read at entry only after the arrays are rebuilt,
            // so a change made in the meantime raises ConcurrentModificationException instead of
            // leaving a wrong count.
            if (oldSize != _size) {
                throw ConcurrentModificationException()
            }
            _size = oldSize - 1
        }
        @Suppress("UNCHECKED_CAST")
        return ret as T
    }


    override fun add(element: T): Boolean {
        val index: Int
        val hash: Int
        val oSize = _size
        if (element == null) {
            hash = 0
            // indexOf gives the match index, or the bitwise complement of the insertion point when
            // absent; null always uses hash 0.
            index = ArraySetStorage.indexOf(this, null, 0)
        } else {
            hash = element.hashCode()
            index = ArraySetStorage.indexOf(this, element, hash)
        }
        // A non-negative index means the element is already present, so nothing changes and false
        // is returned, as Set requires.
        if (index >= 0) {
            return false
        }
        val iindex = index.inv()//insertion point, no match

        if (oSize >= hashes.size) {
            // New capacity steps from 4 to 8 and then grows by half: 0 → 4, 4 → 8, 8 → 12, 12 →
            // 18.
            val n = if (oSize >= 8) {
                oSize + (oSize shr 1)
            } else if (oSize >= 4) {
                8
            } else {
                4
            }

            val ohashes = hashes
            val oarray = values

            hashes = IntArray(n)
            values = arrayOfNulls(n)

            if (oSize != _size) {
                throw  ConcurrentModificationException()
            } else if (hashes.isNotEmpty()) {
                // The whole old arrays are copied because growth happens only when they are full,
                // so their length equals oSize.
                ohashes.copyInto(hashes, 0, 0, ohashes.size)
                oarray.copyInto(values, 0, 0, oarray.size)
            }
        }
        // Opens a gap at the insertion point by shifting the tail right by one in both arrays,
        // which keeps hashes and values aligned.
        if (iindex < oSize) {
            hashes.copyInto(hashes, iindex + 1, iindex, oSize)
            values.copyInto(values, iindex + 1, iindex, oSize)
        }

        if (oSize == _size && iindex < hashes.size) {
            hashes[iindex] = hash
            values[iindex] = element
            _size = oSize + 1
            return true
        } else {
            throw ConcurrentModificationException()
        }
    }

    override fun addAll(elements: Collection<T>): Boolean {
        val oSize = _size
        val n = oSize + elements.size
        val oSize2 = _size

        // Grows the storage once to fit every incoming element, so the add loop below does not
        // reallocate step by step; duplicates can leave some of that room unused.
        if (hashes.size < n) {
            val ohashes = hashes
            val oarray = values
            hashes = IntArray(n)
            values = arrayOfNulls(n)

            if (oSize2 > 0) {
                ohashes.copyInto(hashes, 0, 0, oSize2)
                oarray.copyInto(values, 0, 0, _size)
            }
        }

        if (_size != oSize2) {
            throw ConcurrentModificationException()
        }

        var changed = false

        // Each element still goes through add, so duplicates, whether within elements or already
        // in the set, are skipped, and changed reports whether any element was actually inserted.
        for (it in elements) {
            if (add(it)) {
                changed = true
            }
        }
        return changed
    }

    override fun clear() {
        var oSize = _size
        if (oSize != 0) {
            hashes = EmptyArrays.INTS
            values = EmptyArrays.OBJECTS
            oSize = 0
            _size = 0
        }
        if (oSize != 0) {
            throw ConcurrentModificationException()
        }
    }

    override fun containsAll(elements: Collection<T>): Boolean {
        for (e in elements) {
            if (!contains(e)) {
                return false
            }
        }
        return true
    }

    override fun contains(element: T): Boolean {
        return (if (element == null) {
            ArraySetStorage.indexOf(this, null, 0)
        } else {
            ArraySetStorage.indexOf(this, element, element.hashCode())
        }) >= 0
    }
    override val size: Int
        get() = _size

    /**
     * Sums the stored hashes, which equals the Set contract's sum of element hash codes because
     * add stores element.hashCode(), or 0 for null; an empty set gives 0.
     */
    override fun hashCode(): Int {
        var result = 0
        val ohash = hashes
        for (i in 0 until _size) {
            result += ohash[i]
        }
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Set<*>) return false
        if (_size != other.size) return false
        @Suppress("UNCHECKED_CAST")
        other as Set<Any?>
        // Equal sizes plus every element being found proves equality. A foreign set's contains may
        // throw NullPointerException or ClassCastException for a null or differently typed
        // element, and both count as not equal instead of propagating.
        try {
            for (i in 0 until _size) {
                val v = values [i]
                if (!other.contains(v)) return false
            }
        } catch (ignored: NullPointerException) {
            return false
        } catch (ignored: ClassCastException) {
            return false
        }
        return true
    }

    override fun retainAll(elements: Collection<T>): Boolean {
        var changed = false
        // Walks from the last index down so that removeAt, which shifts later slots left, never
        // moves an element that has not been visited yet.
        for (i in _size - 1 downTo 0) {
            if (!(elements as Iterable<Any?>).contains(values[i])) {
                removeAt(i)
                changed = true
            }
        }
        return changed
    }

    override fun remove(element: T): Boolean {
        val index= if (element == null) {
            ArraySetStorage.indexOf(this, null, 0)
        } else {
            ArraySetStorage.indexOf(this, element, element.hashCode())
        }

        if (index >= 0) {
            removeAt(index)
            return true
        }

        return false
    }

    override fun removeAll(elements: Collection<T>): Boolean {
        var changed = false
        for (it in elements) {
            if (remove(it)) {
                changed = true
            }
        }
        return changed
    }

    override fun isEmpty(): Boolean {
        return _size <= 0
    }


    override fun iterator(): MutableIterator<T> {
        return ArraySetIterator(this)
    }


    override fun toString(): String {
        if (isEmpty()) {
            return "{}"
        }
        val _size  = _size
        val _buf =
            StringBuilder(_size * 14 /* Capacity guess*/)

        _buf.append('{')
        for (i in 0 until _size) {
            if (i > 0) {
                _buf.append(", ")
            }
            val element = values [i]
            // A set that contains itself prints the marker text instead of recursing into its own
            // toString.
            if (element !== this) {
                _buf.append(element)
            } else {
                _buf.append("(this Set)")
            }
        }
        _buf.append('}')
        return _buf.toString()
    }

}
