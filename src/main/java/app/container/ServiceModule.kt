/*
 * Wires the subscription core and the push-messaging helpers from ServiceLocator, CoreServices and
 * ConfigModule. SubscribeComponent is built once, on the first getCore call, and then reused. The
 * other functions return a new object on every call, binding the caller's coroutine scope and
 * logger to dependencies from CoreServices. Push tokens are passed as lambdas, so the token
 * fetcher is only called when a token is actually requested.
 */
package app.container

import app.ext.convert
import com.vk.push.common.Logger
import kotlinx.coroutines.CoroutineScope
import push.messaging.MessageHandler
import push.messaging.MessageHandlerImpl
import push.messaging.PushTokenRegistrar
import push.messaging.PushTokenRegistrarImpl
import push.messaging.RegistrationClient
import push.messaging.RegistrationClientImpl
import push.subscribe.SubscribeComponent
import push.subscribe.TokenSource

/**
 * Контейнер сервисов сборки.
 */
object ServiceModule {

    /**
     * Captured at first access and used only by the core component; the other factories take their
     * own logger parameter.
     */
    private val logger: Logger = ConfigModule.logger

    /**
     * The parameter shadows the module logger, and each call of the lambda fetches a fresh token
     * and keeps only its token field.
     */
    fun createTokenSource(logger: Logger): TokenSource {
        return TokenSource(
            clientInfoRepository = ServiceLocator.getClientInfoRepository(),
            getPushToken = { CoreServices.getPushTokenFetcher().fetchToken().token },
            logger = logger
        )
    }

    /**
     * None of these dependencies is resolved until getCore is first called, and later calls reuse
     * the same instance.
     */
    private val coreLazy = lazy {
        val deviceInfo = ServiceLocator.getDeviceInfo()
        val clientInfoRepository = ServiceLocator.getClientInfoRepository()
        val pushTokenRepository = ServiceLocator.getPushTokenRepository()
        val storage = CoreServices.createStorage(logger, deviceInfo)
        val networkDetector = CoreServices.getNetworkDetector()
        val analyticsCallback = ConfigModule.analyticsCallback
        val tokenProvider = CoreServices.getTokenProvider()
        // Unlike createTokenSource, this lambda maps the fetch result through convert instead of
        // reading its token field.
        SubscribeComponent(
            clientInfoRepository = clientInfoRepository,
            getPushToken = { CoreServices.getPushTokenFetcher().fetchToken().convert() },
            deviceInfo = deviceInfo,
            pushTokenRepository = pushTokenRepository,
            storage = storage,
            networkDetector = networkDetector,
            analyticsCallback = analyticsCallback,
            tokenProvider = tokenProvider,
            logger = logger
        )
    }

    fun getCore(): SubscribeComponent = coreLazy.value

    fun createRegistrationClient(
        scope: CoroutineScope,
        logger: Logger
    ): RegistrationClient {
        return RegistrationClientImpl(
            coroutineScope = scope,
            pushRegistrationApi = CoreServices.getPushRegistrationApi(),
            logger = logger
        )
    }

    fun createPushTokenRegistrar(
        scope: CoroutineScope,
        getPushToken: suspend () -> String,
        logger: Logger
    ): PushTokenRegistrar {
        // The repository comes from a create call on CoreServices, while the core component gets
        // its repository from ServiceLocator.
        return PushTokenRegistrarImpl(
            coroutineScope = scope,
            getPushToken = getPushToken,
            pushTokenRepository = CoreServices.createPushTokenRepository(),
            logger = logger
        )
    }

    fun createMessageHandler(scope: CoroutineScope, logger: Logger): MessageHandler {
        // Here the message-token repository is supplied under the pushTokenRepository name.
        return MessageHandlerImpl(
            coroutineScope = scope,
            pushTokenRepository = CoreServices.getMessageTokenRepository(),
            notificationMessageParser = CoreServices.getNotificationMessageParser(),
            logger = logger
        )
    }
}
