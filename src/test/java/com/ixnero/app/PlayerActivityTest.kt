package com.ixnero.app

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    @Test
    fun opensWithNameAndStatusAndClosesWithoutUrl() {
        val intent = Intent().putExtra("url", "http://127.0.0.1:1/live.m3u8").putExtra("name", "Channel 1")
        val act = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        assertEquals("Channel 1", act.findViewById<TextView>(R.id.chName).text.toString())
        val status = act.findViewById<TextView>(R.id.pStatus).text.toString()
        assertTrue(status, status == "স্ট্রিম লোড হচ্ছে..." || status == "বাফার হচ্ছে...")

        assertTrue(Robolectric.buildActivity(PlayerActivity::class.java, Intent()).setup().get().isFinishing)
    }
}
