/*
 * Runs random adds and removes on ArraySet and a HashSet model in step, checking results, equality
 * both ways and hashCode, then iterator removal, retainAll and toArray.
 */
package unnamed

import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ArraySetTest {
    @Test
    fun behavesAsAMutableSetWhileGrowingAndShrinking() {
        // "Aa" and "BB" share a hash code, so lookups must search past the first equal hash.
        val pool = listOf(null, "Aa", "BB", "AaAa", "BBBB", "AaBB") + (0 until 60).map { "k$it" }
        val set = ArraySet<String?>(0)
        val model = HashSet<String?>()
        // The fixed seed 7 makes every run repeat the same operations.
        val random = Random(7)
        // Remove chances of 10%, 90% and then 30% grow the set, shrink it toward empty and grow it
        // again, 1,000 operations each.
        for (removeChance in listOf(0.1, 0.9, 0.3)) repeat(1_000) {
            val key = pool[random.nextInt(pool.size)]
            if (random.nextDouble() < removeChance) assertEquals(model.remove(key), set.remove(key))
            else assertEquals(model.add(key), set.add(key))
            assertEquals(model, set)
        }
        // Equality is checked from both sides, since set equality must hold either way round.
        assertEquals(set, model)
        assertEquals(model.hashCode(), set.hashCode())

        val iterator = set.iterator()
        while (iterator.hasNext()) if (iterator.next()?.startsWith("k") == true) iterator.remove()
        model.removeAll { it?.startsWith("k") == true }
        assertEquals(set, model)
        // k1 is already gone, so only Aa and BB can remain, whichever of them the random phases
        // left in.
        set.retainAll(listOf("Aa", "BB", "k1"))
        assertArrayEquals(model.filter { it == "Aa" || it == "BB" }.sortedBy { it }.toTypedArray(),
            set.toArray(arrayOfNulls<String>(0)).sortedBy { it }.toTypedArray())
    }
}
