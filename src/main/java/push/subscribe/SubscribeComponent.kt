/*
 * Registers the app's push token with the host over IPC, and requests a new token when none usable
 * is stored, reporting the outcome to waiting callbacks. registerForPushes sends a stored token
 * through sendPushToken, or falls back to resubscribe. resubscribe deletes the old token, gets an
 * auth token and client id, and requests a new token. saveNewPushToken then stores that token and
 * sends it through sendPushToken. The pendingCallbacks queue is the shared state: the first caller
 * does the work, later callers only enqueue, and the running call empties the queue with a success
 * or an error when it finishes.
 */
package push.subscribe

import app.push.token.TokenStorage
import com.vk.push.common.Logger
import com.vk.push.common.analytics.AnalyticsCallback
import com.vk.push.core.analytics.AnalyticPushDeliveryMetrics
import com.vk.push.core.push.RegisterForPushesResult
import com.vk.push.core.utils.hideSensitive
import com.vk.push.core.utils.isValid
import push.callback.PendingCallback
import push.client.ClientDispatcher
import push.ipc.IpcClientsInitializer
import push.model.PushTokenInfo
import push.repository.PushTokenRepository
import push.usecase.DeletePushTokenIfExistsUseCase
import push.usecase.GetClientIdUseCase
import push.usecase.SetNotFirstPushTokenEventUseCase
import java.util.LinkedList
import java.util.Queue

internal class SubscribeComponent(
    private val clientDispatcher: ClientDispatcher,
    private val ipcClientsInitializer: IpcClientsInitializer,
    private val pushTokenRepository: PushTokenRepository,
    private val storage: TokenStorage,
    private val deletePushTokenIfExistsUseCase: DeletePushTokenIfExistsUseCase,
    private val setNotFirstPushTokenEventUseCase: SetNotFirstPushTokenEventUseCase,
    private val analyticsCallback: AnalyticsCallback?,
    private val getClientIdUseCase: GetClientIdUseCase,
    logger: Logger,
) {
    // Callbacks waiting for the result of the re-subscription in progress
    private val pendingCallbacks: Queue<PendingCallback> = LinkedList()
    private val log = logger.createLogger("SubscribeComponent")

    private suspend fun saveNewPushToken(pushTokenInfo: PushTokenInfo) {
        log.info("Saving new push token to the storage")

        // The analytics event and the not-first flag are recorded only when the external token is
        // non-blank and an analytics callback exists; the token is stored either way.
        if (pushTokenInfo.externalToken.isNotBlank()) {
            if (analyticsCallback != null) {
                analyticsCallback.onAnalyticsEvent(
                    eventName = AnalyticPushDeliveryMetrics.ExternalAnalyticMetrics.NewPushTokenEvent.eventName,
                    parameters = AnalyticPushDeliveryMetrics.ExternalAnalyticMetrics.NewPushTokenEvent.getParams(
                        pushTokenInfo.externalToken
                    ),
                )
                setNotFirstPushTokenEventUseCase.execute()
            }
        } else {
            log.warn("External token is blank")
        }

        storage.savePushTokenInfo(pushTokenInfo)

        sendPushToken(pushToken = pushTokenInfo.pushToken)
    }

    private suspend fun sendPushToken(pushToken: String) {
        log.info("Sending push token ${pushToken.hideSensitive()} to the host...")

        // Suspends until the IPC clients are ready before registering.
        val ipcClient = ipcClientsInitializer.awaitClients()

        val registerResult = ipcClient.pushClient.registerForPushes(pushToken)
        // On failure this returns early, so the client-app dispatch below is skipped for this
        // call.
        val result = registerResult.getOrElse { exception ->
            log.error("Register for pushes has failed", exception)
            return
        }

        log.info("Register for pushes completed, result = ${result.status}")

        when (result.status) {
            RegisterForPushesResult.OK -> {
                log.info("Register for pushes successful, host = ${result.hostInfo.packageName}")
                storage.saveHostInfo(result.hostInfo)
            }

            RegisterForPushesResult.ALREADY_REGISTERED -> {
                val savedHostInfo = storage.getHostInfo()
                // When no host was saved yet (null), the host is only stored and no refresh
                // follows.
                if (savedHostInfo != result.hostInfo) {
                    log.info(
                        "Result is already registered, but saved host not equals to current. " +
                            "Saving host ${result.hostInfo.packageName}"
                    )
                    storage.saveHostInfo(result.hostInfo)
                    if (savedHostInfo != null) {
                        log.info("Host not synchronized, need refresh token")
                        // Reached when a previously saved host differs from the current one. If a
                        // re-subscription is already running, for example this call came from
                        // saveNewPushToken, the queue is non-empty, so this only enqueues and the
                        // running call completes it.
                        resubscribe(PendingCallback())
                    }
                }
            }

            else -> Unit
        }

        // The stored flag makes the client app receive the token once, whatever the registration
        // status was.
        if (!storage.isPushTokenSentToClient()) {
            log.info("Sending new push token to the client app")
            clientDispatcher.dispatchNewPushToken(pushToken)
            storage.setPushTokenSentToClient()
        }
    }

    suspend fun getCurrentPushToken(): String? {
        log.info("Get current push token")
        val pushToken = storage.getPushToken()
        if (pushToken.isNullOrBlank()) {
            log.warn("No saved push token found")
        }
        return pushToken
    }

    fun failPendingCallbacks(throwable: Throwable) {
        // Polling under the lock empties the queue, so the next resubscribe call starts a new run
        // instead of waiting.
        synchronized(pendingCallbacks) {
            var callbackItem = pendingCallbacks.poll()
            while (callbackItem != null) {
                callbackItem.onError(throwable)
                callbackItem = pendingCallbacks.poll()
            }
        }
    }

    suspend fun registerForPushes() {
        log.info("Calling register for pushes")

        val pushTokenInfo = storage.getPushTokenInfo()
        // A stored token is reused only if it is non-blank and, when analytics is configured, the
        // external token is also non-blank. For example, token "abc" with a blank external token
        // and analytics set leads to resubscribe.
        if (pushTokenInfo.pushToken.isNotBlank() &&
            (analyticsCallback == null || pushTokenInfo.externalToken.isNotBlank())
        ) {
            sendPushToken(pushToken = pushTokenInfo.pushToken)
        } else {
            val isBlank = pushTokenInfo.externalToken.isBlank()
            log.warn("No saved push token found. External token is blank: $isBlank")
            resubscribe(PendingCallback())
        }
    }

    suspend fun resubscribe(callback: PendingCallback) {
        log.info("Full re-subscription has been requested")

        synchronized(pendingCallbacks) {
            // A non-empty queue means a run is in progress that will complete this callback. The
            // lock is released before the suspending work, because a synchronized block cannot
            // contain suspension points.
            if (pendingCallbacks.isNotEmpty()) {
                pendingCallbacks.add(callback)
                log.info("Re-subscription is in progress already")
                return
            } else {
                pendingCallbacks.add(callback)
            }
        }

        try {
            deletePushTokenIfExistsUseCase.execute()

            val authToken = ipcClientsInitializer.awaitClients()
                .authClient
                .getAuthToken()

            // getOrThrow below is reached only after isValid has passed.
            if (authToken.isValid()) {
                log.info("Auth token has been obtained")

                val clientId = getClientIdUseCase.execute()

                val result = pushTokenRepository.requestPushToken(authToken.getOrThrow(), clientId)

                // A failed result and a successful result with a blank token are both errors; the
                // RuntimeException covers the second case, where there is no exception.
                if (result.getOrNull()?.pushToken?.isNotBlank() != true) {
                    val exception = result.exceptionOrNull()
                        ?: RuntimeException("Push token is empty")
                    log.warn("Push token error", exception)
                    failPendingCallbacks(exception)
                } else {
                    val pushTokenInfo = result.getOrThrow()
                    log.info("Push token has been obtained")

                    saveNewPushToken(pushTokenInfo)

                    log.info("Re-subscription has successfully completed")

                    // Callbacks enqueued while saving, such as the one added by a nested
                    // resubscribe, are completed here too.
                    synchronized(pendingCallbacks) {
                        var pendingCallback = pendingCallbacks.poll()
                        while (pendingCallback != null) {
                            pendingCallback.onSuccess(pushTokenInfo.pushToken)
                            pendingCallback = pendingCallbacks.poll()
                        }
                    }
                }
            } else {
                val exception = authToken.exceptionOrNull() ?: RuntimeException("Auth token error")
                log.warn("Auth token error", exception)
                failPendingCallbacks(exception)
            }
        } catch (e: Exception) {
            log.error("Re-subscription failed: ", e)
            // Callbacks get a new Throwable carrying only the message text, or an empty message
            // when there is none.
            failPendingCallbacks(Throwable(e.message ?: ""))
        }
    }
}
