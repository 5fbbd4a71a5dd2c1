/*
 * Keeps the host app's identity, the push and external tokens, and push-token delivery state in
 * the preferences DataStore from pushDataStore. Each write runs in its own edit transaction, and
 * each read fetches one key through getValue. getAppInfo returns null unless both host fields hold
 * non-blank text, and getTokens turns missing tokens into empty strings. clearAll removes every
 * entry in that store.
 */
package app.push.token

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.push.datastore.pushDataStore
import app.push.model.Tokens
import com.vk.push.common.AppInfo
import com.vk.push.core.utils.getValue

class TokenStore(context: Context) : TokenStorage {

    private val dataStore = context.pushDataStore()

    private val pushTokenKey = stringPreferencesKey("push_token")

    private val externalTokenKey = stringPreferencesKey("external_token")

    private val pushTokenDeliveredKey = booleanPreferencesKey("push_token_delivered_to_client_app")

    private val lastDeliveredPushTokenKey = stringPreferencesKey("last_delivered_push_token")

    private val hostPackageNameKey = stringPreferencesKey("host_package_name")

    private val hostPublicKeyKey = stringPreferencesKey("host_public_key")

    override suspend fun saveAppInfo(info: AppInfo) {
        // Package name and public key are set in one edit, so they are committed together.
        dataStore.edit { prefs ->
            prefs[hostPackageNameKey] = info.packageName
            prefs[hostPublicKeyKey] = info.pubKey
        }
    }

    override suspend fun saveTokens(tokens: Tokens) {
        dataStore.edit { prefs ->
            prefs[pushTokenKey] = tokens.pushToken
            prefs[externalTokenKey] = tokens.externalToken
        }
    }

    override suspend fun setLastDeliveredPushToken(token: String) {
        dataStore.edit { prefs ->
            prefs[lastDeliveredPushTokenKey] = token
        }
    }

    /**
     * Only clearAll can undo this flag; no method here sets it back to false.
     */
    override suspend fun markPushTokenDelivered() {
        dataStore.edit { prefs ->
            prefs[pushTokenDeliveredKey] = true
        }
    }

    override suspend fun isPushTokenDelivered(): Boolean {
        // A flag that was never written reads as false.
        return dataStore.getValue(pushTokenDeliveredKey) ?: false
    }

    override suspend fun getAppInfo(): AppInfo? {
        val packageName = dataStore.getValue(hostPackageNameKey)
        val pubKey = dataStore.getValue(hostPublicKeyKey)
        // Blank counts as missing, so a stored package name with a pubKey of "  " still yields
        // null.
        return if (packageName.isNullOrBlank() || pubKey.isNullOrBlank()) {
            null
        } else {
            AppInfo(packageName = packageName, pubKey = pubKey)
        }
    }

    /**
     * Missing tokens become "", so callers cannot tell an unsaved token from an empty one;
     * getPushToken and getExternalToken keep null.
     */
    override suspend fun getTokens(): Tokens = Tokens(
        pushToken = dataStore.getValue(pushTokenKey) ?: "",
        externalToken = dataStore.getValue(externalTokenKey) ?: "",
    )

    override suspend fun getPushToken(): String? {
        return dataStore.getValue(pushTokenKey)
    }

    override suspend fun getExternalToken(): String? {
        return dataStore.getValue(externalTokenKey)
    }

    override suspend fun getLastDeliveredPushToken(): String? {
        return dataStore.getValue(lastDeliveredPushTokenKey)
    }

    override suspend fun clearAll() {
        // Removes every key in the store, not only the keys declared here.
        dataStore.edit { prefs ->
            prefs.clear()
        }
    }
}
