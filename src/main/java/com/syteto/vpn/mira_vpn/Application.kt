/*
 * Publishes the running Application through a static instance set in onCreate and read via
 * context, which throws if read before then, and offers the notification manager on each provide()
 * call.
 */
package com.syteto.vpn.mira_vpn

import android.app.NotificationManager
import android.content.Context
import app.provider.ServiceFactory
import app.util.Provider

class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        @JvmStatic
        lateinit var instance: Application

        val context: Context
            get() = instance

        /** The notification manager, from ServiceFactory's kind 3. */
        @JvmField
        val serviceProvider = object : Provider {
            override fun provide(): Any = ServiceFactory(3).invoke() as NotificationManager
        }
    }
}
