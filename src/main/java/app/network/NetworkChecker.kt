package app.network

import connectivity.InternetDetector
import connectivity.NetworkDetector

/**
 * Комбинированная проверка сети:
 * 1. Базовое подключение (NetworkDetector)
 * 2. Доступность интернета (InternetDetector)
 */
class NetworkChecker(
    private val networkDetector: NetworkDetector,
    private val internetDetector: InternetDetector
) {

    /**
     * Проверяет полную доступность сети.
     * Сначала проверка наличия сети,
     * затем проверка интернета.
     */
    suspend fun checkInternet(): Boolean {
        // Проверка - есть ли сеть вообще
        if (!isNetworkConnected()) {
            // Without a basic network connection the internet probe is skipped, so no network
            // means false and internetDetector is never called.
            return false
        }

        // Проверка - действительно ли есть интернет
        return internetDetector.checkInternet()
    }

    /**
     * Проверка подключения к сети (без проверки интернета)
     */
    fun isNetworkConnected(): Boolean = networkDetector.isConnected()
}
