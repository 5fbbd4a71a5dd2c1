/*
 * Provides the base address for payment requests. A base URL cached in the app config takes
 * priority. Otherwise a fixed default is returned, once the endpoint environment has been checked.
 * Building the full URL is delegated to the PayUrlProvider companion.
 */
package pay;

import api.PayUrlProvider;
import base.PayModuleCompanion;
import cache.CacheEntry;
import config.AppConfig;
import config.EndpointConfig;
import module.PayModule;
import request.PayRequest;
import storage.CacheHolder;

public final class PayClient implements PayUrlProvider {
    public final AppConfig appConfig;
    public final EndpointConfig endpointConfig;

    public PayClient() {
        // Reading the field initializes PayModule.
        PayModuleCompanion companion = PayModule.COMPANION;
        this.appConfig = PayModule.PayModuleComponent.get().appConfig();
        this.endpointConfig = PayModule.PayModuleComponent.get().endpointConfig();
    }

    @Override
    public final String buildUrl(PayRequest payRequest) {
        return PayUrlProvider.PayUrlProviderCompanion.buildUrl(this, payRequest);
    }

    @Override
    public final String getBaseUrl() {
        CacheHolder cacheHolder = this.appConfig.cacheHolder;
        CacheEntry cacheEntry;
        // Only the read of the entry reference is locked; the entry's fields are read afterwards
        // without the lock.
        synchronized (cacheHolder) {
            cacheEntry = cacheHolder.entry;
        }
        // A missing entry and an entry with a null baseUrl both fall through to the default.
        if (cacheEntry != null) {
            String baseUrl = cacheEntry.baseUrl;
            if (baseUrl != null) {
                return baseUrl;
            }
        }
        // Throws if the environment is not set.
        this.endpointConfig.environment.getClass();
        return "https://payments.example:8443/store/mobile/";
    }
}
