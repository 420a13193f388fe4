package com.ralsavia.core.model

/** The user's logo preference. */
enum class LogoStyle { Plain, LightPlate, Inverted, Auto }
