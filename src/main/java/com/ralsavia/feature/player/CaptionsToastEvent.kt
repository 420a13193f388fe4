/*
 * A captions on/off event whose equality includes the nonce, so two events with the same state but
 * different nonces are unequal.
 */
package com.ralsavia.feature.player

data class CaptionsToastEvent(val on: Boolean, val nonce: Long)
