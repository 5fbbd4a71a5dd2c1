// Stand-in for the VK push client SDK's logger factory, used by ArbiterBroadcastReceiver: an Android
// log logger tagged with the owner's class name.
package logging

import com.vk.push.common.DefaultLogger
import com.vk.push.common.Logger

object LoggerFactory {
    @JvmStatic
    fun createLogger(owner: Any): Logger = DefaultLogger().createLogger(owner)
}
