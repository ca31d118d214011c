/*
 * One thread message; outgoing is true only when direction is "out".
 */
package com.belratia.orbytllm.data

data class SupportChainMessage(
  val outgoing: Boolean,
  val fromName: String,
  val fromAddress: String,
  val to: String,
  val date: String?,
  val subject: String,
  val body: String,
)
