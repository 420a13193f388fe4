package com.ralsavia.core.data

/** Channel-sort: the i-th sorted channel takes the position of lineup slot `slots[i]`; unchanged slots are skipped. */
internal suspend fun ChannelEditor.updateChannelPositions(
    slots: List<Int>,
    sorted: List<ChannelEntity>,
    all: List<ChannelEntity>,
) {
    // slots must be no longer than sorted, and each slot must index into all.
    slots.forEachIndexed { i, slot ->
        if (sorted[i].id != all[slot].id) db.channels().setPosition(sorted[i].id, all[slot].position)
    }
}
