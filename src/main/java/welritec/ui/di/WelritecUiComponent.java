/*
 * Assembles the payment UI's dependency graph by hand. Builder gathers five parent components, and
 * build() passes them to ComponentImpl, whose constructor runs initialize() to create one Provider
 * per dependency. Leaf providers call a parent-component accessor again on each get(). The rest
 * come from generated factories that take other providers, so each field must be assigned after
 * everything it depends on. The navigator sits in a cycle with the view models and the web-payment
 * fragment, so it starts as a placeholder and is completed near the end.
 */
package welritec.ui.di;

import android.content.Context;

import androidx.fragment.app.FragmentFactory;

import analytics.AnalyticsTracker;
import analytics.PaymentResultReporterFactory;
import api.InvoiceNetworkApiFactory;
import api.PaymentNetworkApiFactory;
import applications.ApplicationsInteractor;
import bankapps.BankAppsChecker;
import bankinfo.BanksInteractor;
import bankmethod.BankPaymentMethodFactory;
import banks.BanksFragmentFactory;
import banks.BanksViewModel;
import banks.BanksViewModelFactory;
import cardformat.CardNumberFormatterFactory;
import cardmethod.CardPaymentMethodFactory;
import cards.CardsFragmentFactory;
import cards.CardsViewModel;
import cards.CardsViewModelFactory;
import cardsaving.CardSavingFragmentFactory;
import cardsaving.CardSavingViewModel;
import cardsaving.CardSavingViewModelFactory;
import cardsinfo.CardsInteractor;
import clock.ClockFactory;
import com.obvator.welritec.paylibnative.ui.screens.banks.BanksFragment;
import com.obvator.welritec.paylibnative.ui.screens.cards.CardsFragment;
import com.obvator.welritec.paylibnative.ui.screens.cardsaving.CardSavingFragment;
import com.obvator.welritec.paylibnative.ui.screens.deeplinkresult.DeeplinkResultFragment;
import com.obvator.welritec.paylibnative.ui.screens.invoice.InvoiceFragment;
import com.obvator.welritec.paylibnative.ui.screens.loading.LoadingFragment;
import com.obvator.welritec.paylibnative.ui.screens.manualupdate.ManualUpdateFragment;
import com.obvator.welritec.paylibnative.ui.screens.mobileb.MobileFragment;
import com.obvator.welritec.paylibnative.ui.screens.mobileconfirm.MobileConfirmFragment;
import com.obvator.welritec.paylibnative.ui.screens.payment.PaymentFragment;
import com.obvator.welritec.paylibnative.ui.screens.paymenterror.PaymentErrorFragment;
import com.obvator.welritec.paylibnative.ui.screens.paymentsuccess.PaymentSuccessFragment;
import com.obvator.welritec.paylibnative.ui.screens.webpayment.WebPaymentFragment;
import config.Config;
import config.ConfigCheckerFactory;
import config.ConfigUpdater;
import config.FeatureFlags;
import context.ContextComponent;
import core.CoreComponent;
import deeplinkresult.DeeplinkResultFragmentFactory;
import deeplinkresult.DeeplinkResultViewModel;
import deeplinkresult.DeeplinkResultViewModelFactory;
import deeplinks.DeeplinkHandlerFactory;
import delegate.PaymentDelegate;
import delegates.PaymentDelegateWrapperFactory;
import device.DeviceInfo;
import http.InvoiceHttpClientFactory;
import http.PaymentHttpClientFactory;
import info.AppInfo;
import info.UserInfo;
import invoice.InvoiceFragmentFactory;
import invoice.InvoiceViewModel;
import invoice.InvoiceViewModelFactory;
import invoicedetails.InvoiceDetailsFormatterFactory;
import invoicedetails.InvoiceSummaryFactory;
import invoices.InvoicesInteractor;
import invoices.PurchasesInteractor;
import launcher.PaymentLauncherFactory;
import linkedcard.LinkedCardMethodFactory;
import loading.LoadingFragmentFactory;
import loading.LoadingViewModel;
import loading.LoadingViewModelFactory;
import logger.LoggerFactory;
import logging.LoggingComponent;
import manualupdate.ManualUpdateFragmentFactory;
import manualupdate.ManualUpdateViewModel;
import manualupdate.ManualUpdateViewModelFactory;
import mobile.MobileFragmentFactory;
import mobile.MobileViewModel;
import mobile.MobileViewModelFactory;
import mobileconfirm.CodeFormatterFactory;
import mobileconfirm.MobileConfirmFragmentFactory;
import mobileconfirm.MobileConfirmViewModel;
import mobileconfirm.MobileConfirmViewModelFactory;
import mobilemethod.MobilePaymentMethodFactory;
import mobilepayments.MobileConfirmInteractor;
import mobilepayments.MobilePaymentsInteractor;
import navigation.Navigator;
import navigation.NavigatorFactory;
import network.NetworkClient;
import orders.OrdersInteractor;
import parser.ResponseParserFactory;
import payment.PaymentFragmentFactory;
import payment.PaymentViewModel;
import payment.PaymentViewModelFactory;
import paymenterror.PaymentErrorFragmentFactory;
import paymenterror.PaymentErrorViewModel;
import paymenterror.PaymentErrorViewModelFactory;
import paymentmethods.PaymentMethodsFactory;
import paymentmethods.SelectedMethodFactory;
import paymentstate.PaymentStateObserver;
import paymentstate.PaymentStateObserverFactory;
import paymentstate.PaymentStatusCheckerFactory;
import paymentsuccess.PaymentSuccessFragmentFactory;
import paymentsuccess.PaymentSuccessViewModel;
import paymentsuccess.PaymentSuccessViewModelFactory;
import platform.PlatformComponent;
import products.ProductsInteractor;
import resources.StringResources;
import result.ResultCallback;
import router.ScreenRouter;
import sdk.SdkComponent;
import state.StateStore;
import subscriptions.SubscriptionsInteractor;
import timeout.TimeoutWatcherFactory;
import urls.InvoiceUrlsFactory;
import urls.PaymentUrlsFactory;
import walletmethod.WalletPaymentMethodFactory;
import wallets.WalletsInteractor;
import web.WebViewConfig;
import webmethod.WebPaymentMethodFactory;
import webpayment.WebPaymentFragmentFactory;
import webpayment.WebPaymentViewModel;
import webpayment.WebPaymentViewModelFactory;

import java.util.Map;

import javax.inject.Provider;

/**
 * Serves only as a holder for Builder and ComponentImpl. Both of their constructors are private,
 * so builder() followed by build() is the one way to get a UiComponent.
 */
@SuppressWarnings("rawtypes")
public abstract class WelritecUiComponent {

    /**
     * Returns a new Builder on each call, with all five parent components unset.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds the wired graph for one build() call. Only sdkComponent and loggingComponent are kept
     * as fields, because accessor methods read them directly; the other three parents live on only
     * inside the leaf providers that capture them.
     */
    public static final class ComponentImpl implements UiComponent {
        private final SdkComponent sdkComponent;
        private final LoggingComponent loggingComponent;
        /**
         * The Provider fields are not final because initialize() assigns them, not the constructor
         * body. Each factory call captures the field values it is given at that moment, so a field
         * read before its own assignment line would be captured as null; put new lines after every
         * provider they take.
         */
        private Provider screenRouterProvider;
        private Provider resultCallbackProvider;
        private Provider configProvider;
        private Provider analyticsTrackerProvider;
        private Provider stateStoreProvider;
        private Provider contextProvider;
        private Provider banksInteractorProvider;
        private Provider bankAppsCheckerProvider;
        private Provider featureFlagsProvider;
        private Provider navigatorProvider;
        private Provider loggerFactoryProvider;
        private Provider banksViewModelProvider;
        private Provider invoicesInteractorProvider;
        private Provider purchasesInteractorProvider;
        private Provider stringResourcesProvider;
        private Provider selectedMethodProvider;
        private Provider appInfoProvider;
        private Provider userInfoProvider;
        private Provider applicationsInteractorProvider;
        private Provider ordersInteractorProvider;
        private Provider paymentLauncherProvider;
        private Provider subscriptionsInteractorProvider;
        private Provider cardPaymentMethodProvider;
        private Provider cardNumberFormatterProvider;
        private Provider cardsInteractorProvider;
        private Provider cardsViewModelProvider;
        private Provider paymentDelegateProvider;
        private Provider paymentDelegateWrapperProvider;
        private Provider paymentResultReporterProvider;
        private Provider paymentUrlsProvider;
        private Provider networkClientProvider;
        private Provider deviceInfoProvider;
        private Provider paymentHttpClientProvider;
        private Provider responseParserProvider;
        private Provider paymentNetworkApiProvider;
        private Provider paymentStatusCheckerProvider;
        private Provider deeplinkHandlerProvider;
        private Provider paymentViewModelProvider;
        private Provider mobilePaymentsInteractorProvider;
        private Provider mobileViewModelProvider;
        private Provider configCheckerProvider;
        private Provider invoiceUrlsProvider;
        private Provider invoiceHttpClientProvider;
        private Provider invoiceNetworkApiProvider;
        private Provider productsInteractorProvider;
        private Provider loadingViewModelProvider;
        private Provider webPaymentViewModelProvider;
        private Provider deeplinkResultViewModelProvider;
        private Provider paymentSuccessViewModelProvider;
        private Provider paymentErrorViewModelProvider;
        private Provider cardSavingViewModelProvider;
        private Provider invoiceDetailsFormatterProvider;
        private Provider invoiceSummaryProvider;
        private Provider mobilePaymentMethodProvider;
        private Provider walletsInteractorProvider;
        private Provider bankPaymentMethodProvider;
        private Provider walletPaymentMethodProvider;
        private Provider webPaymentMethodProvider;
        private Provider clockProvider;
        private Provider timeoutWatcherProvider;
        private Provider linkedCardMethodProvider;
        private Provider paymentMethodsProvider;
        private Provider invoiceViewModelProvider;
        private Provider manualUpdateViewModelProvider;
        private Provider mobileConfirmInteractorProvider;
        private Provider mobileConfirmViewModelProvider;
        private Provider viewModelMapProvider;
        private Provider fragmentFactoryProvider;
        private Provider loggingFragmentFactoryProvider;
        private Provider paymentStateObserverProvider;
        private Provider webViewConfigProvider;
        private Provider webPaymentFragmentProvider;
        private Provider unscopedNavigatorProvider;
        private Provider banksFragmentProvider;
        private Provider cardsFragmentProvider;
        private Provider paymentFragmentProvider;
        private Provider mobileFragmentProvider;
        private Provider loadingFragmentProvider;
        private Provider deeplinkResultFragmentProvider;
        private Provider paymentSuccessFragmentProvider;
        private Provider paymentErrorFragmentProvider;
        private Provider cardSavingFragmentProvider;
        private Provider invoiceFragmentProvider;
        private Provider manualUpdateFragmentProvider;
        private Provider mobileConfirmFragmentProvider;
        private final ComponentImpl self = this;

        /**
         * The parents are stored before initialize() runs; initialize() receives them as
         * parameters and does not read these fields.
         */
        private ComponentImpl(final SdkComponent sdkComponent, final PlatformComponent platformComponent, final CoreComponent coreComponent, final LoggingComponent loggingComponent, final ContextComponent contextComponent) {
            this.sdkComponent = sdkComponent;
            this.loggingComponent = loggingComponent;
            this.initialize(sdkComponent, platformComponent, coreComponent, loggingComponent, contextComponent);
        }

        /**
         * Maps each of the 13 screen fragment classes to the provider that builds it, for
         * MapFragmentFactory lookups. The 13 passed to he.g_2.b equals the number of .c entries
         * that follow. The method reads provider fields set at the end of initialize(), and it is
         * called only after construction, through fragmentFactory(). A fragment class left out
         * here gets the default no-argument creation.
         */
        private Map creatorsMap() {
            return he.g_2.b(13).c(BanksFragment.class, banksFragmentProvider)
                    .c(CardsFragment.class, cardsFragmentProvider)
                    .c(PaymentFragment.class, paymentFragmentProvider)
                    .c(MobileFragment.class, mobileFragmentProvider)
                    .c(LoadingFragment.class, loadingFragmentProvider)
                    .c(WebPaymentFragment.class, webPaymentFragmentProvider)
                    .c(DeeplinkResultFragment.class, deeplinkResultFragmentProvider)
                    .c(PaymentSuccessFragment.class, paymentSuccessFragmentProvider)
                    .c(PaymentErrorFragment.class, paymentErrorFragmentProvider)
                    .c(CardSavingFragment.class, cardSavingFragmentProvider)
                    .c(InvoiceFragment.class, invoiceFragmentProvider)
                    .c(ManualUpdateFragment.class, manualUpdateFragmentProvider)
                    .c(MobileConfirmFragment.class, mobileConfirmFragmentProvider).a();
        }

        /**
         * Builds a new map and a new factory on every call; nothing is cached.
         */
        private MapFragmentFactory createFragmentFactory() {
            return new MapFragmentFactory(this.creatorsMap());
        }

        /**
         * Reads through the placeholder created at the start of initialize(). Before the
         * constructor returns, that same object is passed to he.c_2.a together with the navigator
         * provider.
         */
        @Override
        public Navigator navigator() {
            return (Navigator) this.navigatorProvider.get();
        }

        /**
         * Fetched from sdkComponent on every call rather than held in a field.
         */
        @Override
        public ConfigUpdater configUpdater() {
            return (ConfigUpdater) he.i_2.d(this.sdkComponent.configUpdater());
        }

        /**
         * Uses the same sdkComponent accessor as StateStoreProvider, so the injected view models
         * and callers of this method reach the store through one source.
         */
        @Override
        public StateStore stateStore() {
            return (StateStore) he.i_2.d(this.sdkComponent.stateStore());
        }

        /**
         * Fragments listed in creatorsMap come from their injected providers; any other fragment
         * class goes through FragmentFactory's default creation.
         */
        @Override
        public FragmentFactory fragmentFactory() {
            return this.createFragmentFactory();
        }

        /**
         * Reads screenRouterProvider, the same object passed to NavigatorFactory, so the navigator
         * and this accessor draw from one provider.
         */
        @Override
        public ScreenRouter screenRouter() {
            return (ScreenRouter) this.screenRouterProvider.get();
        }

        /**
         * Returns from the same provider that every fragment factory in initialize() receives.
         */
        @Override
        public PaymentStateObserver paymentStateObserver() {
            return (PaymentStateObserver) this.paymentStateObserverProvider.get();
        }

        @Override
        public ResultCallback resultCallback() {
            this.sdkComponent.resultCallback();
            return null;
        }

        /**
         * Uses the same loggingComponent accessor as LoggerFactoryProvider, so this and the
         * injected loggers share one source.
         */
        @Override
        public LoggerFactory getLoggerFactory() {
            return (LoggerFactory) he.i_2.d(this.loggingComponent.getLoggerFactory());
        }

        /**
         * Builds the whole graph in dependency order. Almost every factory takes only providers
         * that are already assigned. The exception is the navigator: several view models, payment
         * methods and the deeplink handler need it long before its own inputs exist, so they
         * receive navigatorProvider while it is still a placeholder.
         */
        private void initialize(final SdkComponent sdkComponent, final PlatformComponent platformComponent, final CoreComponent coreComponent, final LoggingComponent loggingComponent, final ContextComponent contextComponent) {
            // ScreenFactory.get() builds a new ScreenRouter per call; this provider feeds
            // NavigatorFactory below and also screenRouter().
            this.screenRouterProvider = he.d_2.b(ScreenFactory.create());
            // From here, leaf providers each adapt one parent-component accessor and call it again
            // on every get().
            this.resultCallbackProvider = new ComponentImpl.ResultCallbackProvider(sdkComponent);
            this.configProvider = new ComponentImpl.ConfigProvider(sdkComponent);
            this.analyticsTrackerProvider = new ComponentImpl.AnalyticsTrackerProvider(sdkComponent);
            this.stateStoreProvider = new ComponentImpl.StateStoreProvider(sdkComponent);
            this.contextProvider = new ComponentImpl.ContextProvider(contextComponent);
            this.banksInteractorProvider = new ComponentImpl.BanksInteractorProvider(coreComponent);
            this.bankAppsCheckerProvider = new ComponentImpl.BankAppsCheckerProvider(sdkComponent);
            this.featureFlagsProvider = new ComponentImpl.FeatureFlagsProvider(sdkComponent);
            // Filled in further down, once the navigator's own dependencies exist
            this.navigatorProvider = new he.c_2();
            this.loggerFactoryProvider = new ComponentImpl.LoggerFactoryProvider(loggingComponent);
            // First consumer of the placeholder. The field is never reassigned, so this factory
            // and every later one hold the same placeholder object that he.c_2.a receives near the
            // end of this method. Assigning a new object to navigatorProvider instead would leave
            // them pointing at the old one.
            this.banksViewModelProvider = BanksViewModelFactory.create(this.analyticsTrackerProvider, this.stateStoreProvider, this.contextProvider, this.banksInteractorProvider, this.bankAppsCheckerProvider, this.featureFlagsProvider, this.navigatorProvider, this.loggerFactoryProvider);
            this.invoicesInteractorProvider = new ComponentImpl.InvoicesInteractorProvider(coreComponent);
            this.purchasesInteractorProvider = new ComponentImpl.PurchasesInteractorProvider(coreComponent);
            this.stringResourcesProvider = new ComponentImpl.StringResourcesProvider(contextComponent);
            // One selected-method provider goes to the result reporter, the invoice summary, the
            // cards and invoice view models, and every payment method factory, so they all read it
            // through the same object.
            this.selectedMethodProvider = he.d_2.b(SelectedMethodFactory.create(this.analyticsTrackerProvider));
            this.appInfoProvider = new ComponentImpl.AppInfoProvider(sdkComponent);
            this.userInfoProvider = new ComponentImpl.UserInfoProvider(coreComponent);
            this.applicationsInteractorProvider = new ComponentImpl.ApplicationsInteractorProvider(coreComponent);
            this.ordersInteractorProvider = new ComponentImpl.OrdersInteractorProvider(coreComponent);
            // The launcher is shared by the card payment method and the loading view model, so it
            // must come before both.
            this.paymentLauncherProvider = he.j_2.a(PaymentLauncherFactory.create(this.configProvider, this.appInfoProvider, this.userInfoProvider, this.applicationsInteractorProvider, this.ordersInteractorProvider, this.stateStoreProvider, this.loggerFactoryProvider));
            this.subscriptionsInteractorProvider = new ComponentImpl.SubscriptionsInteractorProvider(coreComponent);
            // Also takes the navigator placeholder; the cards view model and the payment-method
            // list both consume this provider.
            this.cardPaymentMethodProvider = CardPaymentMethodFactory.create(this.purchasesInteractorProvider, this.analyticsTrackerProvider, this.stringResourcesProvider, this.invoicesInteractorProvider, this.selectedMethodProvider, this.paymentLauncherProvider, this.navigatorProvider, this.subscriptionsInteractorProvider);
            // The card number formatter has no inputs; the cards view model and the linked-card
            // method both take it.
            this.cardNumberFormatterProvider = he.d_2.b(CardNumberFormatterFactory.create());
            this.cardsInteractorProvider = new ComponentImpl.CardsInteractorProvider(coreComponent);
            this.cardsViewModelProvider = CardsViewModelFactory.create(this.featureFlagsProvider, this.invoicesInteractorProvider, this.navigatorProvider, this.cardPaymentMethodProvider, this.stateStoreProvider, this.cardNumberFormatterProvider, this.analyticsTrackerProvider, this.selectedMethodProvider, this.cardsInteractorProvider);
            this.paymentDelegateProvider = new ComponentImpl.PaymentDelegateProvider(sdkComponent);
            this.paymentDelegateWrapperProvider = PaymentDelegateWrapperFactory.create(this.paymentDelegateProvider, this.loggerFactoryProvider);
            this.paymentResultReporterProvider = PaymentResultReporterFactory.create(this.configProvider, this.selectedMethodProvider);
            // Payment network chain: the URLs come from config, the HTTP client adds the network
            // client, device info and logger, and the network API pairs that client with the
            // response parser. The status checker is the API's only consumer.
            this.paymentUrlsProvider = PaymentUrlsFactory.create(this.configProvider);
            this.networkClientProvider = new ComponentImpl.NetworkClientProvider(platformComponent);
            this.deviceInfoProvider = new ComponentImpl.DeviceInfoProvider(platformComponent);
            this.paymentHttpClientProvider = PaymentHttpClientFactory.create(this.paymentUrlsProvider, this.networkClientProvider, this.deviceInfoProvider, this.loggerFactoryProvider);
            this.responseParserProvider = ResponseParserFactory.create(this.stringResourcesProvider, this.loggerFactoryProvider);
            this.paymentNetworkApiProvider = he.d_2.b(PaymentNetworkApiFactory.create(this.paymentHttpClientProvider, this.responseParserProvider));
            // The status checker is shared by the payment, web-payment and deeplink-result view
            // models.
            this.paymentStatusCheckerProvider = PaymentStatusCheckerFactory.create(this.analyticsTrackerProvider, this.stateStoreProvider, this.paymentNetworkApiProvider, this.purchasesInteractorProvider, this.configProvider, this.navigatorProvider, this.loggerFactoryProvider);
            // Its only input is the navigator placeholder; it is then shared by the payment,
            // web-payment and deeplink-result view models.
            this.deeplinkHandlerProvider = he.j_2.a(DeeplinkHandlerFactory.create(this.navigatorProvider));
            // Combines the delegate wrapper, reporter, status checker and deeplink handler built
            // above; moving any of them below this line would pass null.
            this.paymentViewModelProvider = PaymentViewModelFactory.create(this.analyticsTrackerProvider, this.paymentDelegateWrapperProvider, this.invoicesInteractorProvider, this.purchasesInteractorProvider, this.featureFlagsProvider, this.navigatorProvider, this.stateStoreProvider, this.paymentResultReporterProvider, this.paymentStatusCheckerProvider, this.deeplinkHandlerProvider);
            this.mobilePaymentsInteractorProvider = new ComponentImpl.MobilePaymentsInteractorProvider(coreComponent);
            this.mobileViewModelProvider = MobileViewModelFactory.create(this.featureFlagsProvider, this.mobilePaymentsInteractorProvider, this.navigatorProvider, this.analyticsTrackerProvider, this.stateStoreProvider);
            // The config checker is shared by the loading and deeplink-result view models.
            this.configCheckerProvider = he.j_2.a(ConfigCheckerFactory.create(this.invoicesInteractorProvider, this.configProvider, this.loggerFactoryProvider));
            // The invoice network chain mirrors the payment one but uses invoice URLs. Both chains
            // share the network client, device info and response parser providers, and the
            // resulting invoice API feeds only the loading view model.
            this.invoiceUrlsProvider = he.j_2.a(InvoiceUrlsFactory.create(this.configProvider));
            this.invoiceHttpClientProvider = InvoiceHttpClientFactory.create(this.invoiceUrlsProvider, this.networkClientProvider, this.deviceInfoProvider, this.loggerFactoryProvider);
            this.invoiceNetworkApiProvider = he.d_2.b(InvoiceNetworkApiFactory.create(this.invoiceHttpClientProvider, this.responseParserProvider));
            this.productsInteractorProvider = new ComponentImpl.ProductsInteractorProvider(coreComponent);
            // Takes ten providers, including the launcher, config checker and invoice API, so it
            // must sit after all three.
            this.loadingViewModelProvider = LoadingViewModelFactory.create(this.invoicesInteractorProvider, this.configCheckerProvider, this.invoiceNetworkApiProvider, this.featureFlagsProvider, this.configProvider, this.navigatorProvider, this.stateStoreProvider, this.paymentLauncherProvider, this.productsInteractorProvider, this.loggerFactoryProvider);
            this.webPaymentViewModelProvider = WebPaymentViewModelFactory.create(this.purchasesInteractorProvider, this.featureFlagsProvider, this.analyticsTrackerProvider, this.navigatorProvider, this.paymentStatusCheckerProvider, this.deeplinkHandlerProvider, this.loggerFactoryProvider, this.stringResourcesProvider, this.subscriptionsInteractorProvider, this.stateStoreProvider);
            this.deeplinkResultViewModelProvider = DeeplinkResultViewModelFactory.create(this.analyticsTrackerProvider, this.invoicesInteractorProvider, this.navigatorProvider, this.configProvider, this.paymentStatusCheckerProvider, this.deeplinkHandlerProvider, this.stateStoreProvider, this.configCheckerProvider, this.loggerFactoryProvider);
            // The success and error view models both report through the shared
            // paymentResultReporterProvider.
            this.paymentSuccessViewModelProvider = PaymentSuccessViewModelFactory.create(this.analyticsTrackerProvider, this.stringResourcesProvider, this.invoicesInteractorProvider, this.featureFlagsProvider, this.navigatorProvider, this.stateStoreProvider, this.paymentResultReporterProvider);
            this.paymentErrorViewModelProvider = PaymentErrorViewModelFactory.create(this.analyticsTrackerProvider, this.featureFlagsProvider, this.navigatorProvider, this.paymentResultReporterProvider, this.stateStoreProvider);
            this.cardSavingViewModelProvider = CardSavingViewModelFactory.create(this.navigatorProvider, this.analyticsTrackerProvider, this.stateStoreProvider);
            // The details formatter and the summary both read the state store, and each feeds only
            // the invoice view model.
            this.invoiceDetailsFormatterProvider = he.d_2.b(InvoiceDetailsFormatterFactory.create(this.stateStoreProvider));
            this.invoiceSummaryProvider = InvoiceSummaryFactory.create(this.stateStoreProvider, this.selectedMethodProvider);
            // The mobile, bank, wallet and web payment methods share invoices, the navigator
            // placeholder, state store, selected method and string resources. The bank method also
            // takes purchases, orders, wallets, app and user info, config, context and
            // subscriptions.
            this.mobilePaymentMethodProvider = MobilePaymentMethodFactory.create(this.invoicesInteractorProvider, this.navigatorProvider, this.stateStoreProvider, this.selectedMethodProvider, this.stringResourcesProvider, this.loggerFactoryProvider);
            this.walletsInteractorProvider = new ComponentImpl.WalletsInteractorProvider(coreComponent);
            this.bankPaymentMethodProvider = BankPaymentMethodFactory.create(this.invoicesInteractorProvider, this.purchasesInteractorProvider, this.navigatorProvider, this.stateStoreProvider, this.selectedMethodProvider, this.stringResourcesProvider, this.loggerFactoryProvider, this.ordersInteractorProvider, this.walletsInteractorProvider, this.appInfoProvider, this.configProvider, this.userInfoProvider, this.contextProvider, this.subscriptionsInteractorProvider);
            this.walletPaymentMethodProvider = WalletPaymentMethodFactory.create(this.invoicesInteractorProvider, this.navigatorProvider, this.stateStoreProvider, this.selectedMethodProvider, this.stringResourcesProvider, this.loggerFactoryProvider);
            this.webPaymentMethodProvider = WebPaymentMethodFactory.create(this.invoicesInteractorProvider, this.navigatorProvider, this.stateStoreProvider, this.selectedMethodProvider, this.stringResourcesProvider, this.analyticsTrackerProvider);
            // The clock feeds only the timeout watcher, which in turn feeds only the linked-card
            // method.
            this.clockProvider = he.d_2.b(ClockFactory.create());
            this.timeoutWatcherProvider = he.d_2.b(TimeoutWatcherFactory.create(this.clockProvider));
            this.linkedCardMethodProvider = LinkedCardMethodFactory.create(this.invoicesInteractorProvider, this.subscriptionsInteractorProvider, this.navigatorProvider, this.analyticsTrackerProvider, this.stringResourcesProvider, this.timeoutWatcherProvider, this.selectedMethodProvider, this.cardNumberFormatterProvider, this.cardsInteractorProvider);
            // Combines the six method providers (card, mobile, bank, wallet, web, linked card)
            // with the selected method. Only the invoice view model consumes this list, so every
            // method provider must be assigned before this line.
            this.paymentMethodsProvider = PaymentMethodsFactory.create(this.invoicesInteractorProvider, this.analyticsTrackerProvider, this.navigatorProvider, this.stringResourcesProvider, this.cardPaymentMethodProvider, this.mobilePaymentMethodProvider, this.bankPaymentMethodProvider, this.walletPaymentMethodProvider, this.webPaymentMethodProvider, this.linkedCardMethodProvider, this.selectedMethodProvider);
            this.invoiceViewModelProvider = InvoiceViewModelFactory.create(this.invoicesInteractorProvider, this.featureFlagsProvider, this.analyticsTrackerProvider, this.navigatorProvider, this.configProvider, this.loggerFactoryProvider, this.invoiceDetailsFormatterProvider, this.invoiceSummaryProvider, this.selectedMethodProvider, this.paymentMethodsProvider, this.cardsInteractorProvider);
            this.manualUpdateViewModelProvider = ManualUpdateViewModelFactory.create(this.navigatorProvider, this.invoicesInteractorProvider, this.stateStoreProvider, this.featureFlagsProvider, this.loggerFactoryProvider);
            this.mobileConfirmInteractorProvider = new ComponentImpl.MobileConfirmInteractorProvider(coreComponent);
            // The code formatter is created inline and kept in no field; the mobile-confirm view
            // model is its only consumer.
            this.mobileConfirmViewModelProvider = MobileConfirmViewModelFactory.create(this.contextProvider, this.mobileConfirmInteractorProvider, this.featureFlagsProvider, this.navigatorProvider, CodeFormatterFactory.create(), this.analyticsTrackerProvider, this.stateStoreProvider);
            // Keys the 13 view-model providers by view-model class; the 13 passed to he.h_2.b
            // equals the number of entries added. This map is separate from creatorsMap, which
            // keys fragments, and it reaches the fragments only through the fragment factory
            // provider below.
            this.viewModelMapProvider = he.h_2.b(13).c(BanksViewModel.class, this.banksViewModelProvider).c(CardsViewModel.class, this.cardsViewModelProvider).c(PaymentViewModel.class, this.paymentViewModelProvider)
                    .c(MobileViewModel.class, this.mobileViewModelProvider).c(LoadingViewModel.class, this.loadingViewModelProvider).c(WebPaymentViewModel.class, this.webPaymentViewModelProvider).c(DeeplinkResultViewModel.class, this.deeplinkResultViewModelProvider).c(PaymentSuccessViewModel.class, this.paymentSuccessViewModelProvider)
                    .c(PaymentErrorViewModel.class, this.paymentErrorViewModelProvider).c(CardSavingViewModel.class, this.cardSavingViewModelProvider).c(InvoiceViewModel.class, this.invoiceViewModelProvider).c(ManualUpdateViewModel.class, this.manualUpdateViewModelProvider).c(MobileConfirmViewModel.class, this.mobileConfirmViewModelProvider)
                    .b();
            // The view-model map is what FragmentFactoryProvider calls withoutArgs; each get()
            // builds a new LoggingFragmentFactory from that map and the logger factory.
            this.fragmentFactoryProvider = FragmentFactoryProvider.create(this.viewModelMapProvider, this.loggerFactoryProvider);
            // Every fragment factory below takes this provider as its first argument.
            this.loggingFragmentFactoryProvider = he.j_2.a(this.fragmentFactoryProvider);
            // Shared by all 13 fragment factories and by paymentStateObserver().
            this.paymentStateObserverProvider = he.j_2.a(PaymentStateObserverFactory.create(this.stateStoreProvider, this.loggerFactoryProvider));
            this.webViewConfigProvider = new ComponentImpl.WebViewConfigProvider(sdkComponent);
            // Built before the navigator because NavigatorFactory takes it. This closes the cycle:
            // the navigator needs this fragment, the fragment needs the fragment-factory provider,
            // that needs the view-model map, and the view models need the navigator, which is why
            // they were given the placeholder.
            this.webPaymentFragmentProvider = WebPaymentFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider, this.webViewConfigProvider, this.loggerFactoryProvider);
            // Takes the screen router, result callback, config, web-payment fragment provider and
            // logger; every one of them is assigned above.
            this.unscopedNavigatorProvider = NavigatorFactory.create(this.screenRouterProvider, this.resultCallbackProvider, this.configProvider, this.webPaymentFragmentProvider, this.loggerFactoryProvider);
            // Completes the placeholder from the start of this method. It must follow the
            // unscopedNavigatorProvider assignment, because the field's value at this moment is
            // what gets passed. It must also use the same navigatorProvider object that earlier
            // factories captured.
            he.c_2.a(this.navigatorProvider, he.d_2.b(this.unscopedNavigatorProvider));
            // The remaining 12 fragment providers take only the fragment-factory provider and the
            // state observer, plus the logger factory for the deeplink-result and invoice screens.
            // creatorsMap reads these fields when fragmentFactory() is called.
            this.banksFragmentProvider = BanksFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider);
            this.cardsFragmentProvider = CardsFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider);
            this.paymentFragmentProvider = PaymentFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider);
            this.mobileFragmentProvider = MobileFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider);
            this.loadingFragmentProvider = LoadingFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider);
            this.deeplinkResultFragmentProvider = DeeplinkResultFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider, this.loggerFactoryProvider);
            this.paymentSuccessFragmentProvider = PaymentSuccessFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider);
            this.paymentErrorFragmentProvider = PaymentErrorFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider);
            this.cardSavingFragmentProvider = CardSavingFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider);
            this.invoiceFragmentProvider = InvoiceFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider, this.loggerFactoryProvider);
            this.manualUpdateFragmentProvider = ManualUpdateFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider);
            this.mobileConfirmFragmentProvider = MobileConfirmFragmentFactory.create(this.loggingFragmentFactoryProvider, this.paymentStateObserverProvider);
        }

        /**
         * Hands the SDK's web view settings to the web-payment fragment factory, its only
         * consumer.
         */
        public static final class WebViewConfigProvider implements Provider {
            private final SdkComponent sdkComponent;

            public WebViewConfigProvider(SdkComponent sdkComponent) {
                this.sdkComponent = sdkComponent;
            }

            @Override
            public WebViewConfig get() {
                return (WebViewConfig) he.i_2.d(this.sdkComponent.webViewConfig());
            }
        }

        /**
         * Only the mobile-confirm view model takes this interactor.
         */
        public static final class MobileConfirmInteractorProvider implements Provider {
            private final CoreComponent coreComponent;

            public MobileConfirmInteractorProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public MobileConfirmInteractor get() {
                return (MobileConfirmInteractor) he.i_2.d(this.coreComponent.mobileConfirmInteractor());
            }
        }

        /**
         * Only the bank payment method takes this interactor.
         */
        public static final class WalletsInteractorProvider implements Provider {
            private final CoreComponent coreComponent;

            public WalletsInteractorProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public WalletsInteractor get() {
                return (WalletsInteractor) he.i_2.d(this.coreComponent.walletsInteractor());
            }
        }

        /**
         * Only the loading view model takes this interactor.
         */
        public static final class ProductsInteractorProvider implements Provider {
            private final CoreComponent coreComponent;

            public ProductsInteractorProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public ProductsInteractor get() {
                return (ProductsInteractor) he.i_2.d(this.coreComponent.productsInteractor());
            }
        }

        /**
         * Only the mobile view model takes this interactor.
         */
        public static final class MobilePaymentsInteractorProvider implements Provider {
            private final CoreComponent coreComponent;

            public MobilePaymentsInteractorProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public MobilePaymentsInteractor get() {
                return (MobilePaymentsInteractor) he.i_2.d(this.coreComponent.mobilePaymentsInteractor());
            }
        }

        /**
         * Comes from the platform component; the payment and invoice HTTP clients both take it.
         */
        public static final class DeviceInfoProvider implements Provider {
            private final PlatformComponent platformComponent;

            public DeviceInfoProvider(PlatformComponent platformComponent) {
                this.platformComponent = platformComponent;
            }

            @Override
            public DeviceInfo get() {
                return (DeviceInfo) he.i_2.d(this.platformComponent.deviceInfo());
            }
        }

        /**
         * The platform network client, shared by the payment and invoice HTTP clients.
         */
        public static final class NetworkClientProvider implements Provider {
            private final PlatformComponent platformComponent;

            public NetworkClientProvider(PlatformComponent platformComponent) {
                this.platformComponent = platformComponent;
            }

            @Override
            public NetworkClient get() {
                return (NetworkClient) he.i_2.d(this.platformComponent.networkClient());
            }
        }

        public static final class PaymentDelegateProvider implements Provider {
            private final SdkComponent sdkComponent;

            public PaymentDelegateProvider(SdkComponent sdkComponent) {
                this.sdkComponent = sdkComponent;
            }

            public PaymentDelegate paymentDelegate() {
                this.sdkComponent.paymentDelegate();
                return null;
            }

            @Override
            public Object get() {
                paymentDelegate();
                return null;
            }
        }

        /**
         * Consumed by the cards view model, the linked-card method and the invoice view model.
         */
        public static final class CardsInteractorProvider implements Provider {
            private final CoreComponent coreComponent;

            public CardsInteractorProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public CardsInteractor get() {
                return (CardsInteractor) he.i_2.d(this.coreComponent.cardsInteractor());
            }
        }

        /**
         * Consumed by the card, bank and linked-card payment methods and by the web-payment view
         * model.
         */
        public static final class SubscriptionsInteractorProvider implements Provider {
            private final CoreComponent coreComponent;

            public SubscriptionsInteractorProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public SubscriptionsInteractor get() {
                return (SubscriptionsInteractor) he.i_2.d(this.coreComponent.subscriptionsInteractor());
            }
        }

        /**
         * Consumed by the payment launcher and the bank payment method.
         */
        public static final class OrdersInteractorProvider implements Provider {
            private final CoreComponent coreComponent;

            public OrdersInteractorProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public OrdersInteractor get() {
                return (OrdersInteractor) he.i_2.d(this.coreComponent.ordersInteractor());
            }
        }

        /**
         * Only the payment launcher takes this interactor.
         */
        public static final class ApplicationsInteractorProvider implements Provider {
            private final CoreComponent coreComponent;

            public ApplicationsInteractorProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public ApplicationsInteractor get() {
                return (ApplicationsInteractor) he.i_2.d(this.coreComponent.applicationsInteractor());
            }
        }

        /**
         * Comes from the core component; consumed by the payment launcher and the bank payment
         * method.
         */
        public static final class UserInfoProvider implements Provider {
            private final CoreComponent coreComponent;

            public UserInfoProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public UserInfo get() {
                return (UserInfo) he.i_2.d(this.coreComponent.userInfo());
            }
        }

        /**
         * Comes from the SDK component, not the core one; consumed by the payment launcher and the
         * bank payment method.
         */
        public static final class AppInfoProvider implements Provider {
            private final SdkComponent sdkComponent;

            public AppInfoProvider(SdkComponent sdkComponent) {
                this.sdkComponent = sdkComponent;
            }

            @Override
            public AppInfo get() {
                return (AppInfo) he.i_2.d(this.sdkComponent.appInfo());
            }
        }

        /**
         * Read from the context component; used by the response parser, most payment methods and
         * several view models.
         */
        public static final class StringResourcesProvider implements Provider {
            private final ContextComponent contextComponent;

            public StringResourcesProvider(ContextComponent contextComponent) {
                this.contextComponent = contextComponent;
            }

            @Override
            public StringResources get() {
                return (StringResources) he.i_2.d(this.contextComponent.stringResources());
            }
        }

        /**
         * Consumed by the card and bank payment methods, the status checker, and the payment and
         * web-payment view models.
         */
        public static final class PurchasesInteractorProvider implements Provider {
            private final CoreComponent coreComponent;

            public PurchasesInteractorProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public PurchasesInteractor get() {
                return (PurchasesInteractor) he.i_2.d(this.coreComponent.purchasesInteractor());
            }
        }

        /**
         * The most widely used leaf; each get() calls coreComponent again.
         */
        public static final class InvoicesInteractorProvider implements Provider {
            private final CoreComponent coreComponent;

            public InvoicesInteractorProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public InvoicesInteractor get() {
                return (InvoicesInteractor) he.i_2.d(this.coreComponent.invoicesInteractor());
            }
        }

        /**
         * Uses the same loggingComponent accessor as getLoggerFactory().
         */
        public static final class LoggerFactoryProvider implements Provider {
            private final LoggingComponent loggingComponent;

            public LoggerFactoryProvider(LoggingComponent loggingComponent) {
                this.loggingComponent = loggingComponent;
            }

            @Override
            public LoggerFactory get() {
                return (LoggerFactory) he.i_2.d(this.loggingComponent.getLoggerFactory());
            }
        }

        /**
         * Feature flags from the SDK component; most of the view models take them.
         */
        public static final class FeatureFlagsProvider implements Provider {
            private final SdkComponent sdkComponent;

            public FeatureFlagsProvider(SdkComponent sdkComponent) {
                this.sdkComponent = sdkComponent;
            }

            @Override
            public FeatureFlags get() {
                return (FeatureFlags) he.i_2.d(this.sdkComponent.featureFlags());
            }
        }

        /**
         * Only the banks view model takes this checker.
         */
        public static final class BankAppsCheckerProvider implements Provider {
            private final SdkComponent sdkComponent;

            public BankAppsCheckerProvider(SdkComponent sdkComponent) {
                this.sdkComponent = sdkComponent;
            }

            @Override
            public BankAppsChecker get() {
                return (BankAppsChecker) he.i_2.d(this.sdkComponent.bankAppsChecker());
            }
        }

        /**
         * Only the banks view model takes this interactor.
         */
        public static final class BanksInteractorProvider implements Provider {
            private final CoreComponent coreComponent;

            public BanksInteractorProvider(CoreComponent coreComponent) {
                this.coreComponent = coreComponent;
            }

            @Override
            public BanksInteractor get() {
                return (BanksInteractor) he.i_2.d(this.coreComponent.banksInteractor());
            }
        }

        /**
         * Consumed by the banks view model, the bank payment method and the mobile-confirm view
         * model.
         */
        public static final class ContextProvider implements Provider {
            private final ContextComponent contextComponent;

            public ContextProvider(ContextComponent contextComponent) {
                this.contextComponent = contextComponent;
            }

            @Override
            public Context get() {
                return (Context) he.i_2.d(this.contextComponent.getContext());
            }
        }

        /**
         * Uses the same sdkComponent accessor as stateStore().
         */
        public static final class StateStoreProvider implements Provider {
            private final SdkComponent sdkComponent;

            public StateStoreProvider(SdkComponent sdkComponent) {
                this.sdkComponent = sdkComponent;
            }

            @Override
            public StateStore get() {
                return (StateStore) he.i_2.d(this.sdkComponent.stateStore());
            }
        }

        /**
         * The analytics tracker from the SDK component; it is also an input of the selected-method
         * provider.
         */
        public static final class AnalyticsTrackerProvider implements Provider {
            private final SdkComponent sdkComponent;

            public AnalyticsTrackerProvider(SdkComponent sdkComponent) {
                this.sdkComponent = sdkComponent;
            }

            @Override
            public AnalyticsTracker get() {
                return (AnalyticsTracker) he.i_2.d(this.sdkComponent.analyticsTracker());
            }
        }

        /**
         * Config feeds both URL factories, the launcher, config checker, result reporter, status
         * checker and navigator, among others.
         */
        public static final class ConfigProvider implements Provider {
            private final SdkComponent sdkComponent;

            public ConfigProvider(SdkComponent sdkComponent) {
                this.sdkComponent = sdkComponent;
            }

            @Override
            public Config get() {
                return (Config) he.i_2.d(this.sdkComponent.config());
            }
        }

        public static final class ResultCallbackProvider implements Provider {
            private final SdkComponent sdkComponent;

            public ResultCallbackProvider(SdkComponent sdkComponent) {
                this.sdkComponent = sdkComponent;
            }

            public ResultCallback resultCallback() {
                this.sdkComponent.resultCallback();
                return null;
            }

            @Override
            public Object get() {
                resultCallback();
                return null;
            }
        }
    }

    /**
     * Collects the five parent components. Setters can be called in any order, and calling one
     * twice keeps the last value.
     */
    public static final class Builder {
        private SdkComponent sdkComponent;
        private PlatformComponent platformComponent;
        private CoreComponent coreComponent;
        private LoggingComponent loggingComponent;
        private ContextComponent contextComponent;

        private Builder() {

        }

        /**
         * Each setter passes its argument through he.i_2.b before storing it, and returns this for
         * chaining.
         */
        public Builder coreComponent(CoreComponent coreComponent) {
            this.coreComponent = (CoreComponent) he.i_2.b(coreComponent);
            return this;
        }

        public Builder platformComponent(PlatformComponent platformComponent) {
            this.platformComponent = (PlatformComponent) he.i_2.b(platformComponent);
            return this;
        }

        public Builder loggingComponent(LoggingComponent loggingComponent) {
            this.loggingComponent = (LoggingComponent) he.i_2.b(loggingComponent);
            return this;
        }

        public Builder sdkComponent(SdkComponent sdkComponent) {
            this.sdkComponent = (SdkComponent) he.i_2.b(sdkComponent);
            return this;
        }

        public Builder contextComponent(ContextComponent contextComponent) {
            this.contextComponent = (ContextComponent) he.i_2.b(contextComponent);
            return this;
        }

        /**
         * Checks each of the five fields with he.i_2.a against its class before construction.
         * Every call builds a new ComponentImpl, so each build wires a fresh graph from the same
         * parents.
         */
        public UiComponent build() {
            he.i_2.a(this.sdkComponent, SdkComponent.class);
            he.i_2.a(this.platformComponent, PlatformComponent.class);
            he.i_2.a(this.coreComponent, CoreComponent.class);
            he.i_2.a(this.loggingComponent, LoggingComponent.class);
            he.i_2.a(this.contextComponent, ContextComponent.class);
            return new WelritecUiComponent.ComponentImpl(this.sdkComponent, this.platformComponent, this.coreComponent, this.loggingComponent, this.contextComponent);
        }
    }
}
