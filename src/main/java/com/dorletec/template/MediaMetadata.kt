/*
 * Media item record with a required name and optional title and category.
 */
package com.dorletec.template

data class MediaMetadata(
    val name: String,
    val title: String? = null,
    val category: String? = null,
)
