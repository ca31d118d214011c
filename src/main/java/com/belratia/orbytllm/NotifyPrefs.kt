/*
 * Stores the set of muted agent source ids in shared preferences and exposes the known agents for
 * display. setMuted reads the current set, adds or removes one id, and writes the new set back
 * with apply. Fcm.register reads the same set and sends it with the token.
 */
package com.belratia.orbytllm

import android.content.Context

/**
 * Which agent sources' push notifications this device has muted.
 *
 * The mute list is stored locally and sent to the server along with the push token
 * (see [Fcm]).
 */
object NotifyPrefs {
    private const val PREFS = "orbyt_notify"
    private const val KEY_MUTED = "muted_agent_sources"

    /** The coding agents whose turn-finished pushes can be muted, as id to display name. */
    val AGENTS: List<Pair<String, String>> = listOf(
        "claude" to "Claude Code",
        "codex" to "Codex",
        "zcode" to "zCode",
    )

    /**
     * A missing key yields an empty set, and toSet returns a copy, so callers never hold the set
     * that preferences returned.
     */
    fun muted(context: Context): Set<String> =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_MUTED, emptySet())?.toSet() ?: emptySet()

    /** Whether [source] is muted; the source is compared lowercased. */
    fun isMuted(context: Context, source: String?): Boolean =
        source != null && source.lowercase() in muted(context)

    fun setMuted(context: Context, source: String, mute: Boolean) {
        // A mutable copy is edited; adding an id that is already present, or removing one that is
        // absent, leaves the stored set unchanged.
        val current = muted(context).toMutableSet()
        if (mute) current.add(source) else current.remove(source)
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_MUTED, current)
            .apply()
    }
}
