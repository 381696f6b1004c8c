/*
 * Value-compared channel record carrying name, logo, group and url strings.
 */
package com.ixnero.app

data class Channel(
    val name: String,
    val logo: String,
    val group: String,
    val url: String
)
