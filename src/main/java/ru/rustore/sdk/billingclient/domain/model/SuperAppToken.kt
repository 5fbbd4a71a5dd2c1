package ru.rustore.sdk.billingclient.domain.model

/**
 * Представляет токен superApp.
 *
 * @property tokenValue Значение токена superApp
 * @property appId Идентификатор приложения
 */
data class SuperAppToken(
    val tokenValue: String,
    val appId: Long
)
