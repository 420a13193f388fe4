package com.ralsavia.core.model

/** Buffer size settings. */
public enum class BufferSize { Small, Normal, Large }
