package com.belratia.orbytllm.ui

/** Generic screen state: loading, a loaded value, or an error message. */
sealed interface UiState<out T> {
    /**
     * Loading and Error use Nothing, so one instance fits any UiState<T>.
     */
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
