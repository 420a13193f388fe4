package com.ralsavia.core.model

/** Discrete remote-key actions. */
enum class RemoteAction { ChannelUp, ChannelDown, Guide, LastChannel, Favorites, Search, Record, Multiview, None }
