package com.ralsavia.core.ingest

/** Decision state: still pending, accepted or rejected. */
enum class Decision { Pending, Accepted, Rejected }
