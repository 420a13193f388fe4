package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId

/** Orders channels that have a guide before those that don't. */
class WizardNamesByGuideComparator<T>(
    private val withGuide: Set<ChannelId>,
) : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int {
        val bId = (b.value as Channel).id
        val aId = (a.value as Channel).id
        // Arguments are swapped because false sorts before true, putting guide channels first;
        // non-Channel values throw.
        return compareValues(withGuide.contains(bId), withGuide.contains(aId))
    }
}
