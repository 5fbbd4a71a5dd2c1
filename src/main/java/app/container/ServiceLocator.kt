package app.container

import android.content.pm.PackageManager
import app.push.token.TokenClient
import app.push.token.TokenClientFactory
import clientinfo.ClientInfoRepository
import clientinfo.DeviceInfoCache
import com.vk.push.common.Logger
import com.vk.push.core.data.repository.PackagesRepository as createPackagesRepository
import com.vk.push.core.data.source.ContextDataSource
import com.vk.push.core.data.source.PackageManagerDataSource
import com.vk.push.core.domain.repository.PackagesRepository
import ipc.TokenClientImpl
import metrics.MetricsReporter
import network.NetworkClient
import network.NetworkClientImpl
import network.TestNetworkClient
import push.usecase.ActivityLifecycleUseCase
import push.usecase.ClientIdUseCase
import push.usecase.ClientSdkModeUseCase
import push.usecase.NotificationIdUseCase
import push.usecase.PushRouterUseCase
import push.usecase.SessionUseCase
import push.usecase.StorageUseCase
import push.usecase.TestPushHandler
import push.usecase.VkpnsTopicRepository
import source.IpcClient
import source.PushSource
import source.PushStore
import storage.AppInfoSource
import storage.ClientStore
import storage.PackagesCache
import storage.ProcessorRegistry
import storage.RetryPolicy
import storage.RouterRegistry
import storage.SettingsStore
import storage.TokenRegistry
import storage.TransportRegistry

/**
 * Центральный service locator для управления зависимостями приложения.
 *
 * Контейнер использует ленивую инициализацию (lazy delegates) для экземпляров,
 * чтобы они создавались только при первом обращении. Некоторые экземпляры
 * кэшируются на уровне приложения для повторного использования.
 */
object ServiceLocator {
    /**
     * The package manager is read from the application context on every call and is not cached
     * here.
     */
    fun getPackageManager(): PackageManager {
        return App.applicationContext.packageManager
    }

    /**
     * Общий логгер.
     */
    private val logger: Logger = App.logger

    /**
     * Регистрация реализации [PushSource].
     * Retrieves [IpcClient] if [App.isTestMode] is enabled or [PushStore] for normal case.
     *
     * @return реализация [PushSource].
     */
    val storeRegistry: PushSource
        get() {
            // App.isTestMode is read on every access, so changing the mode at runtime switches the
            // returned source. The inactive one is not created until it is first used.
            return if (App.isTestMode) {
                ipcClient
            } else {
                pushRepository
            }
        }

    val settingsService by lazy { NotificationIdUseCase(createPackagesCache()) }

    /**
     * Репозиторий пакетов.
     */
    val packagesRepository: PackagesRepository by lazy {
        // createPackagesRepository is an import alias for the data-layer PackagesRepository class.
        // It is stored as the domain PackagesRepository interface.
        createPackagesRepository(createPackageManagerDataSource(), createContextDataSource())
    }

    /**
     * Репозитарий трансперта.
     */
    val transportRepository: TokenClient by lazy {
        TokenClientFactory.create(App.applicationContext)
    }

    /**
     * Экземпляр IPC-клиента.
     */
    val clientRepository: TestPushHandler by lazy {
        // The initializer runs when TestPushHandler calls it, not when this value is created. If
        // the fetcher has no test client, it throws IllegalArgumentException with the message
        // below.
        TestPushHandler(initializer = {
            requireNotNull(SyncScheduler.clientFetcher().fetch().testPushClient()) {
                "TestPushIPCClient must be created at TestMasterHostIPCClientsFactory"
            }
        }, logger = logger)
    }

    /**
     * Репозиторий топиков.
     */
    val notificationRepository by lazy {
        // This shares the single transportRepository instance with clientInfoRepository.
        VkpnsTopicRepository(
            topicSourceApi = NetworkModule.createPushApi(),
            pushStorage = transportRepository,
            logger = logger
        )
    }

    /**
     * Экземпляр сервис поставшика [PushSource].
     */
    val pushRepository: PushStore by lazy {
        // Building PushStore forces sessionStore to be created first, because it is a separate
        // lazy value.
        PushStore(
            metricsReporter = MetricsReporter.report(App.applicationContext),
            sessionStore = this.sessionStore
        )
    }

    val clientInfoRepository by lazy {
        // DeviceInfoCache is built once here, on first access of this lazy value.
        ClientInfoRepository(
            dataSource = createPackagesRepositoryImpl(),
            storage = transportRepository,
            logger = logger
        )
    }
    /**
     * Хранилище конфигурации SDK.
     *
     */
    val configStore: ClientSdkModeUseCase by lazy {
        ClientSdkModeUseCase(createSettingsStore())
    }

    /**
     * Информация о клиенте.
     *
     */
    val clientInfoStore by lazy {
        ActivityLifecycleUseCase(createClientStore())
    }

    val processorCache by lazy {
        StorageUseCase(createRetryPolicy())
    }

    val clientFactory by lazy {
        ClientIdUseCase(createTokenRegistry())
    }

    val routerStore by lazy {
        // Each create* call below builds fresh instances that no other use case shares. The lambda
        // runs SyncScheduler.syncTask() each time PushRouterUseCase invokes it.
        PushRouterUseCase(
            createPackageManagerDataSource(),
            createProcessorRegistry(),
            createRouterRegistry(),
            NetworkModule.createMasterHostApi(),
            createTransportRegistry(),
            { SyncScheduler.syncTask().run() },
            logger
        )
    }

    /**
     * Репозиторий управления Push сессией.
     *
     */
    val sessionStore: SessionUseCase by lazy {
        // This TokenRegistry is a separate instance from the one in clientFactory, though both
        // wrap App.tokenStorage.
        SessionUseCase(
            deviceInfoCache = createClientSource(),
            tokenStore = createTokenRegistry()
        )
    }

    /**
     * Экземпляр IPC-клиента.
     */
    val ipcClient: IpcClient by lazy { IpcClient() }

    // ============= Component Stores =============

    /**
     * Создаёт новый экземпляр [ClientStore].
     * Каждый вызов создаёт новый экземпляр.
     */
    private fun createClientStore(): ClientStore =
        ClientStore(App.clientStorage)

    /*
     * Создаёт новый экземпляр [RetryPolicy].
     * Каждый вызов создаёт новый экземпляр.
     */
    private fun createRetryPolicy(): RetryPolicy = RetryPolicy(
        App.applicationContext
    )

    /*
     * Создаёт новый экземпляр [ProcessorRegistry].
     * Каждый вызов создаёт новый экземпляр.
     */
    private fun createProcessorRegistry(): ProcessorRegistry =
        ProcessorRegistry(
            { App.activePackages },
            { App.appInfo }
        )

    /**
     * This creates a new TokenClientImpl on every call, separate from the transportRepository
     * instance built by TokenClientFactory.
     */
    private fun createTokenClient() = TokenClientImpl(App.applicationContext, logger)
    /*
     * Создаёт новый экземпляр [TransportRegistry].
     * Каждый вызов создаёт новый экземпляр.
     */
    private fun createTransportRegistry(): TransportRegistry =
        TransportRegistry(
            createTokenClient()
        )

    /*
     * Создаёт новый экземпляр [RouterRegistry].
     * Каждый вызов создаёт новый экземпляр.
     */
    private fun createRouterRegistry(): RouterRegistry =
        RouterRegistry(
            App.applicationContext
        )

    /*
     * Создаёт новый экземпляр [TokenRegistry].
     * Каждый вызов создаёт новый экземпляр.
     */
    private fun createTokenRegistry(): TokenRegistry =
        TokenRegistry(
            App.tokenStorage,
            App.logger
        )

    private fun createSettingsStore(): SettingsStore = SettingsStore(
        App.applicationContext
    )

    /*
     * Создаёт новый экземпляр [DeviceInfoCache].
     */
    private fun createPackagesRepositoryImpl(): DeviceInfoCache =
        DeviceInfoCache(
            App.applicationContext,
            logger
        )

    /*
    Функция извлечения данных для контекста приложения
     */
    private fun createContextDataSource(): ContextDataSource =
        ContextDataSource(App.applicationContext)

    /**
     * Создаёт новый экземпляр [PackagesCache].
     */
    private fun createPackagesCache(): PackagesCache =
        PackagesCache(App.applicationContext)

    /**
     * Создаёт новый экземпляр [AppInfoSource].
     */
    private fun createClientSource(): AppInfoSource =
        AppInfoSource(App.appInfoSource)

    /**
     * Each call wraps the current package manager in a new data source. packagesRepository and
     * routerStore therefore get different instances.
     */
    private fun createPackageManagerDataSource(): PackageManagerDataSource =
        PackageManagerDataSource(getPackageManager())

    /**
     * Создаёт сетевой клиент: тестовый в тестовом режиме, иначе обычный.
     */
    fun createNetworkClient(): NetworkClient =
        if (App.isTestMode) {
            // Nothing is cached, so each call returns a new network client.
            TestNetworkClient()
        } else {
            // A host repository is created for each new client, and it is not shared between
            // clients.
            NetworkClientImpl(NetworkModule.createHostRepository(), logger)
        }
}
