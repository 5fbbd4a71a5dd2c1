// Stand-in for the push SDK's read of one preference, used by app.push.token.TokenStore.
package com.vk.push.core.utils

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.first

suspend fun <T> DataStore<Preferences>.getValue(key: Preferences.Key<T>): T? = data.first()[key]
