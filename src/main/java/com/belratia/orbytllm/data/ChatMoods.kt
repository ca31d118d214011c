package com.belratia.orbytllm.data

/**
 * The fixed mood catalog the Android app offers.
 */
object ChatMoods {
    /**
     * A List, so entry order is kept; no mood appears twice.
     */
    val ALL = listOf(
        "Neutral", "Warm", "Empathetic", "Calm", "Excited", "Playful",
        "Humorous", "Curious", "Serious", "Sarcastic", "Angry", "Sad", "Flirty",
    )
}
