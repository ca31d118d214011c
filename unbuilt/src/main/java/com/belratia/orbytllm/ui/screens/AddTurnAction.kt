/*
 * Packs four mutable states into a () -> Unit object usable as a no-argument callback.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.runtime.MutableState

/** Appends the drafted turn to the transcript. */
internal class AddTurnAction(
    private val draft: MutableState<String>,
    private val turns: MutableState<List<AuthoredTurn>>,
    private val nextRole: MutableState<String>,
    private val pendingMood: MutableState<String>,
) : () -> Unit {
    /**
     * Passes the state holders themselves, not their current values, to addTurn.
     */
    override fun invoke(): Unit =
        addTurn(draft, turns, nextRole, pendingMood)
}
