// Stand-in for the VK push SDK's logger interface, which DefaultLogger and EmptyLogger implement.
// A logger made for an object is tagged with its class's simple name.
package com.vk.push.common

interface Logger {
    fun createLogger(tag: String): Logger
    fun createLogger(clazz: Any): Logger = createLogger(clazz.javaClass.simpleName)
    fun debug(message: String, throwable: Throwable? = null)
    fun error(message: String, throwable: Throwable? = null)
    fun info(message: String, throwable: Throwable? = null)
    fun verbose(message: String, throwable: Throwable? = null)
    fun warn(message: String, throwable: Throwable? = null)
}
