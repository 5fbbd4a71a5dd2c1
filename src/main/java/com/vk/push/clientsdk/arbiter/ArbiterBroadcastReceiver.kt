/*
 * Logs every broadcast it receives and, only for the master host update action, calls a_2.u.h().
 * Every other action is logged and then ignored.
 */
package com.vk.push.clientsdk.arbiter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vk.push.common.Logger
import logging.LoggerFactory
import ru.rustore.sdk.pushclient.a.a_2

class ArbiterBroadcastReceiver : BroadcastReceiver() {
    /**
     * The logger is created on first use, inside onReceive.
     */
    private val loggerLazy = lazy { LoggerFactory.createLogger(this) }
    private val logger: Logger by loggerLazy

    override fun onReceive(context: Context?, intent: Intent?) {
        logger.info("Master update broadcast received")
        when (intent?.action) {
            "com.vk.push.ACTION_MASTER_HOST_UPDATE" -> {
                a_2.u.h()
            }
        }
    }
}
