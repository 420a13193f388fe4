package com.ralsavia.core.ingest

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.ChannelId
import java.time.Duration

/**
 * Moves every airing time on the received data by a whole number of hours.
 */
object GuideShift {

    fun shift(airings: Map<ChannelId, List<Airing>>, hours: Int): Map<ChannelId, List<Airing>> {
        val h = SourceOptions.clampHours(hours)
        // A shift of zero returns the same map instance rather than a copy.
        if (h == 0) return airings
        val delta = Duration.ofHours(h.toLong())
        return airings.mapValues { (channel, list) ->
            list.map { a ->
                val start = a.start.plus(delta)
                // For example, a shift of 2 turns a start at epoch second 1000 into 8200, and the
                // id changes to "<channel>@8200".
                val end = a.end.plus(delta)
                // The id carries the start instant, so it has to follow or two airings collide.
                a.copy(id = "${channel.value}@${start.epochSecond}", start = start, end = end)
            }
        }
    }
}
