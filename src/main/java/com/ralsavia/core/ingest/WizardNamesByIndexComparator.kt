/*
 * Wraps a comparator and, on a tie, orders by IndexedValue index, keeping equal items in input
 * order.
 */
package com.ralsavia.core.ingest

/** Breaks ties of [comparator] by original index. */
class WizardNamesByIndexComparator<T>(
    private val comparator: Comparator<IndexedValue<T>>,
) : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int {
        val previous = comparator.compare(a, b)
        if (previous != 0) return previous
        // Lower index sorts first.
        return compareValues(a.index, b.index)
    }
}
