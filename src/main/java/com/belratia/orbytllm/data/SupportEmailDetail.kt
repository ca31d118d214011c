/*
 * One full thread; chain is empty when the reply has none.
 */
package com.belratia.orbytllm.data

data class SupportEmailDetail(
  val email: SupportEmailSummary,
  val chain: List<SupportChainMessage>,
  val recommendedReply: String,
)
