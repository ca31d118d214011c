/*
 * Keeps this install's push token in one volatile field, backed by shared preferences, and reports
 * it to the server with the device label and the muted sources. The activity calls load at start,
 * then update once Firebase supplies a token. Update stores the token and registers it, while
 * syncPreferences reloads the token if needed and re-registers after a mute change. Each
 * registration runs in a new coroutine on the IO dispatcher, so callers never wait, and a failure
 * only logs a warning.
 */
package com.belratia.orbytllm

import android.content.Context
import android.os.Build
import android.util.Log
import com.belratia.orbytllm.data.DatasetApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Device registration for push (Firebase Cloud Messaging).
 *
 * This install's FCM push token is stored locally and registered with the server
 * together with the device label and the muted agent sources.
 *
 * Everything here is best-effort: a failed registration is only logged.
 */
object Fcm {
    private const val PREFS = "orbyt_fcm"
    private const val KEY_TOKEN = "token"
    private const val TAG = "Fcm"

    /** This install's FCM push token, or null until one is known. */
    @Volatile
    var token: String? = null

    /** Restore this install's stored token, unless one is already held. */
    fun load(context: Context) {
        // An in-memory token, such as one just set by update, is never replaced by the stored
        // value or by null.
        if (token != null) return
        token = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
    }

    /** Called when FCM delivers a (re)new token. Persists it and registers it with the
     *  server. */
    fun update(context: Context, newToken: String) {
        token = newToken
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TOKEN, newToken).apply()
        register(context, newToken)
    }

    /** Re-register this install's current push token with its mute list — call
     *  whenever a preference changes. Returns false when there is no token yet. */
    fun syncPreferences(context: Context): Boolean {
        load(context)
        // With no token there is nothing to register, so the caller learns that the mute change
        // was not sent.
        val current = token ?: return false
        register(context, current)
        return true
    }

    /** Register [token] with the server along with the muted sources. Fire-and-forget:
     *  a failure here means no pushes, never a broken app. */
    private fun register(context: Context, token: String) {
        // The mute set is read on the calling thread before the launch, so the registration
        // carries the list as it stood at this call.
        val muted = NotifyPrefs.muted(context)
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { DatasetApi.registerDevice(token, deviceLabel(), muted) }
                .onFailure { Log.w(TAG, "device registration failed: ${it.message}") }
        }
    }

    /** A human label for this phone, so registered devices can be told apart. */
    private fun deviceLabel(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
