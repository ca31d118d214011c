/*
 * Enumerates every page the app shell can show, each with a display label and a drawable resource
 * id for its icon. AppTab groups these pages into bottom-bar tabs, and NavRequests.page can name
 * one page directly.
 */
package com.belratia.orbytllm

/**
 * Every page the shell can show; [AppTab] groups them into the primary tabs.
 */
enum class AppDestinations(val label: String, val icon: Int) {
    CHAT("Chat", R.drawable.ic_nav_chat),

    MOD_HOME("Home", R.drawable.ic_home),
    ALERTS("Alerts", R.drawable.ic_flag),
    DECISIONS("Decisions", R.drawable.ic_check),
    ASK("Ask", R.drawable.ic_help),
    SEARCH("Search", R.drawable.ic_search),
    TRAINING_REVIEW("Review training data", R.drawable.ic_nav_verify),
    SUPPORT("Support", R.drawable.ic_mail),
    /**
     * The page label here is "Chats", while the tab that holds it is labelled "Code".
     */
    CODE("Chats", R.drawable.ic_nav_code),

    DATASETS("Datasets", R.drawable.ic_nav_datasets),
    VERIFY("Verify", R.drawable.ic_nav_verify),
    TRAIN("Train", R.drawable.ic_nav_train),
    CORPUS("Corpus", R.drawable.ic_nav_corpus),
    AUTHOR("Author", R.drawable.ic_nav_author),

    SETTINGS("Settings", R.drawable.ic_nav_settings),
}
