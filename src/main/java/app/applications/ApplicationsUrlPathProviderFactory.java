/*
 * Dagger factory for ApplicationsUrlPathProvider. create() hands out one shared factory held by
 * SingletonHolder, while get() builds a new provider on every call.
 */
package app.applications;

import dagger.internal.Factory;

public final class ApplicationsUrlPathProviderFactory implements Factory {
   public static ApplicationsUrlPathProviderFactory create() {
      return SingletonHolder.getInstance();
   }

   public static ApplicationsUrlPathProvider newApplicationsUrlPathProvider() {
      return new ApplicationsUrlPathProvider();
   }

   @Override
   public ApplicationsUrlPathProvider get() {
      return newApplicationsUrlPathProvider();
   }

   /**
    * The holder class is initialized on the first getInstance(), so INSTANCE is created lazily and
    * only once.
    */
   public abstract static class SingletonHolder {
      private static final ApplicationsUrlPathProviderFactory INSTANCE = new ApplicationsUrlPathProviderFactory();

      public static ApplicationsUrlPathProviderFactory getInstance() {
         return INSTANCE;
      }
   }
}
