/*
 * Immutable value holding a persona's id, slug, name and optional description.
 */
package com.belratia.orbytllm.data

data class Persona(
    val id: Int,
    val slug: String,
    val name: String,
    val description: String?,
)
