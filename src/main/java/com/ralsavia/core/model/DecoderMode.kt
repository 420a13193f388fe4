package com.ralsavia.core.model

/** How the video pipeline decodes. */
enum class DecoderMode { Auto, Hardware, Software }
