package com.vk.push.common

/** Информация о приложении. */
data class AppInfo(val packageName: String, val pubKey: String)
