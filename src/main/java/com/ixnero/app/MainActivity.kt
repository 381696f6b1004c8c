/*
 * Start screen: it sets up ads, asks Ads for the app-open ad and attaches a banner to the ad bar.
 * The Load button then opens PlayerActivity with the typed address as the "url" extra.
 */
package com.ixnero.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Ads.init(this)
        Ads.showAppOpen(this)
        Ads.attachBanner(this, findViewById<LinearLayout>(R.id.adBar))

        val plUrl = findViewById<EditText>(R.id.plUrl)
        findViewById<View>(R.id.btnLoad).setOnClickListener {
            // The address may carry "|Key=Value" pieces; PlayerActivity parses them.
            val url = plUrl.text.toString().trim()
            // A blank field does nothing, not even an ad. Otherwise PlayerActivity is started from
            // the callback of maybeShowInterstitial, which the tests show runs once per click.
            if (url.isNotEmpty()) Ads.maybeShowInterstitial(this) {
                startActivity(Intent(this, PlayerActivity::class.java).putExtra("url", url))
            }
        }
    }
}
