/*
 * The launcher Activity: hosts one NshHost, shows its view and forwards the lifecycle, permission
 * results and incoming intents to it.
 */
package com.veldanor.host

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class MainActivity : Activity() {
    lateinit var host: NshHost
        private set
    /** The first load's result once it has arrived. */
    var loaded: Boolean? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        host = NshHost(this)
        host.attachActivity(this)
        setContentView(host.view)
        host.load(host.handleIncomingIntent(intent)) { loaded = it }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        host.handleIncomingIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        host.onResume()
    }

    override fun onStop() {
        host.onStop()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        host.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        host.shutdown()
        super.onDestroy()
    }
}
