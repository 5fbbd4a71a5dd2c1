// Stand-in for the push SDK's token storage interface, which app.push.token.TokenStore implements.
package app.push.token

import app.push.model.Tokens
import com.vk.push.common.AppInfo

interface TokenStorage {
    suspend fun saveAppInfo(info: AppInfo)
    suspend fun saveTokens(tokens: Tokens)
    suspend fun setLastDeliveredPushToken(token: String)
    suspend fun markPushTokenDelivered()
    suspend fun isPushTokenDelivered(): Boolean
    suspend fun getAppInfo(): AppInfo?
    suspend fun getTokens(): Tokens
    suspend fun getPushToken(): String?
    suspend fun getExternalToken(): String?
    suspend fun getLastDeliveredPushToken(): String?
    suspend fun clearAll()
}
