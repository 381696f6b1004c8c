/*
 * Value record for one match; omitted chs and bc default to empty.
 */
package com.ixnero.app

data class EventItem(
    val sport: String, val league: String, val home: String, val away: String,
    val timeMs: Long,   // وقت المباراة
    val state: String,
    val note: String,
    val chs: List<Channel> = emptyList(), // قنوات البث
    val bc: String = ""
)
