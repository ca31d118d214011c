package com.belratia.orbytllm.ui

/** Top-level stage of the screen: the prompt view, the download view, or a permission request. */
internal enum class Stage { Prompt, Downloading, NeedsPermission }
