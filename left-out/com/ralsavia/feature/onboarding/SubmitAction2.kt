/*
 * Packages the playlist-form submission as a no-argument function whose call hands the callback
 * and nine state holders to submit.
 */
package com.ralsavia.feature.onboarding

import androidx.compose.runtime.MutableState

/**
 * As a () -> Unit, an instance fits any parameterless callback slot.
 */
internal class SubmitAction2(
    private val onSubmit: (PlaylistForm) -> Unit,
    private val type: MutableState<PlaylistType>,
    private val name: MutableState<String>,
    private val url: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val epgUrl: MutableState<String>,
    private val pickedPath: MutableState<String>,
    private val mac: MutableState<String>,
    private val localError: MutableState<String>,
) : () -> Unit {
    /**
     * Holders rather than snapshots are forwarded, so values are read at invocation.
     */
    override fun invoke() = submit(onSubmit, type, name, url, username, password, epgUrl, pickedPath, mac, localError)
}
