/*
 * User script record, defaulting to a wildcard match, document-end timing, enabled, and empty
 * code.
 */
package com.dorletec.template

data class UserScriptEntry(
    val id: String,
    val name: String,
    val matches: List<String> = listOf("*://*/*"),
    val runAt: String = "document-end",
    val enabled: Boolean = true,
    val code: String = "",
)
