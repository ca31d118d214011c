/*
 * Defines the bottom-bar tabs, each with its own label, icon and an ordered list of
 * AppDestinations pages it hosts. MainActivity matches a push's section string against these entry
 * names, ignoring case, so renaming an entry changes which deep links resolve.
 */
package com.belratia.orbytllm

/** One primary destination in the bottom bar. */
enum class AppTab(val label: String, val icon: Int, val pages: List<AppDestinations>) {
    CHAT("Chat", R.drawable.ic_nav_chat, listOf(AppDestinations.CHAT)),
    /**
     * This is one of two tabs with several pages; a support deep link reaches SUPPORT in this list
     * through NavRequests.page rather than through the tab.
     */
    MODERATION(
        "Moderation",
        R.drawable.ic_nav_moderation,
        listOf(
            AppDestinations.MOD_HOME,
            AppDestinations.ALERTS,
            AppDestinations.DECISIONS,
            AppDestinations.ASK,
            AppDestinations.SEARCH,
            AppDestinations.TRAINING_REVIEW,
            AppDestinations.SUPPORT,
        ),
    ),
    CODE("Code", R.drawable.ic_nav_code, listOf(AppDestinations.CODE)),
    DATASETS(
        "Datasets",
        R.drawable.ic_nav_datasets,
        listOf(
            AppDestinations.DATASETS,
            AppDestinations.VERIFY,
            AppDestinations.TRAIN,
            AppDestinations.CORPUS,
            AppDestinations.AUTHOR,
        ),
    ),
    SETTINGS("Settings", R.drawable.ic_nav_settings, listOf(AppDestinations.SETTINGS)),
}
