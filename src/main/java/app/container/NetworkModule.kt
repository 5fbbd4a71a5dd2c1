/*
 * Builds the shared HTTP client and the network-facing objects from ConfigModule values. One
 * OkHttpClient is created on the first getHttpClient call, with a logging interceptor and a
 * headers interceptor. Every create function reuses that client and returns a new object bound to
 * a URL from ConfigModule.
 */
package app.container

import api.PushApi
import com.vk.push.common.Logger
import com.vk.push.core.network.data.source.MasterHostApi
import com.vk.push.core.network.http.HttpClientFactory
import com.vk.push.core.network.http.HttpHeadersInterceptorFactory
import com.vk.push.core.network.http.HttpLoggingInterceptorFactory
import data.HostRepository
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object NetworkModule {

    /**
     * Read once when the object is first touched, so ConfigModule must already hold its logger by
     * then.
     */
    private val logger: Logger = ConfigModule.logger

    private fun createHeadersInterceptor(): Interceptor {
        val packageName = ConfigModule.applicationContext.packageName
        // The headers carry a fixed SDK label plus the host app's package name, read from the
        // application context when the client is built.
        return HttpHeadersInterceptorFactory.create("client_sdk/1.3.0", packageName)
    }

    private fun createLoggingInterceptor(): Interceptor {
        return HttpLoggingInterceptorFactory.create(logger, false)
    }

    /**
     * The default synchronized lazy builds the client and its interceptors exactly once, even if
     * threads race on first use.
     */
    private val httpClientLazy = lazy {
        HttpClientFactory.create(
            interceptors = arrayOf(
                createLoggingInterceptor(),
                createHeadersInterceptor()
            )
        )
    }

    fun getHttpClient(): OkHttpClient = httpClientLazy.value

    fun createMasterHostApi(): MasterHostApi {
        return MasterHostApi(getHttpClient(), ConfigModule.masterUrl)
    }

    /**
     * Each call returns a new repository, but all of them share the same client instance.
     */
    fun createHostRepository(): HostRepository {
        return HostRepository(
            apiClient = getHttpClient(),
            applicationId = ConfigModule.applicationId,
            masterUrl = ConfigModule.masterUrl
        )
    }

    fun createPushApi(): PushApi {
        return PushApi(
            httpClient = getHttpClient(),
            pushUrl = ConfigModule.pushUrl
        )
    }
}
