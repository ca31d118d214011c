/*
 * One tool approval request, with flags derived from its tool name and questions.
 */
package com.belratia.orbytllm.data

data class CodeApproval(
    val tool: String,
    val title: String,
    val command: String?,
    val directory: String?,
    val paths: List<String>,
    val diff: CodeDiff?,
    val detail: String?,
    val questions: List<CodeQuestion>,
    val answers: Map<String, String>,
) {
    val isPlan: Boolean get() = tool == "exit_plan_mode"
    /**
     * A plan can also carry questions, so both flags may be true.
     */
    val isQuestions: Boolean get() = questions.isNotEmpty()
}
