package com.belratia.orbytllm.ui

/** Stage of the update dialog: the prompt, the download, or the install-permission request. */
internal enum class Stage { Prompt, Downloading, NeedsPermission }
