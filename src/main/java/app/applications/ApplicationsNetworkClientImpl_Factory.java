/*
 * Dagger factory for ApplicationsNetworkClientImpl. It keeps one Provider per constructor
 * dependency, and on every get() it pulls a value from each and calls the constructor through
 * newInstance. Each get() therefore yields a new client, with no caching here.
 */
package app.applications;

import app.logging.LoggerFactory;
import app.network.NetworkClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApplicationsNetworkClientImpl_Factory implements Factory {
   private final Provider applicationsUrlPathProvider;
   private final Provider loggerFactoryProvider;
   private final Provider jsonProvider;
   private final Provider networkClientProvider;

   public ApplicationsNetworkClientImpl_Factory(Provider applicationsUrlPathProvider, Provider networkClientProvider, Provider jsonProvider, Provider loggerFactoryProvider) {
      this.applicationsUrlPathProvider = applicationsUrlPathProvider;
      this.networkClientProvider = networkClientProvider;
      this.jsonProvider = jsonProvider;
      this.loggerFactoryProvider = loggerFactoryProvider;
   }

   /**
    * Static entry point usable without providers; it only forwards to the constructor.
    */
   public static ApplicationsNetworkClientImpl newInstance(ApplicationsUrlPathProvider applicationsUrlPathProvider, NetworkClient networkClient, zc.a_2 json, LoggerFactory loggerFactory) {
      return new ApplicationsNetworkClientImpl(applicationsUrlPathProvider, networkClient, json, loggerFactory);
   }

   public static ApplicationsNetworkClientImpl_Factory create(Provider applicationsUrlPathProvider, Provider networkClientProvider, Provider jsonProvider, Provider loggerFactoryProvider) {
      return new ApplicationsNetworkClientImpl_Factory(applicationsUrlPathProvider, networkClientProvider, jsonProvider, loggerFactoryProvider);
   }

   @Override
   public ApplicationsNetworkClientImpl get() {
      // The providers are untyped, so each result is cast, and a provider bound to the wrong type
      // fails here with ClassCastException. The order must match the constructor: path provider,
      // network client, json, logger factory.
      return newInstance((ApplicationsUrlPathProvider)this.applicationsUrlPathProvider.get(), (NetworkClient)this.networkClientProvider.get(), (zc.a_2)this.jsonProvider.get(), (LoggerFactory)this.loggerFactoryProvider.get());
   }
}
