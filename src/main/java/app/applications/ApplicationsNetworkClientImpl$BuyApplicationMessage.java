/*
 * A lazy log message for a buy call. It keeps the apps code and developer payload, and builds
 * "buyApplication(appsCode=…, developerPayload=…)" only when invoke() runs.
 */
package app.applications;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ApplicationsNetworkClientImpl$BuyApplicationMessage extends Lambda<String> implements Function0<String> {
   final String $appsCode;
   final String $developerPayload;

   public ApplicationsNetworkClientImpl$BuyApplicationMessage(String appsCode, String developerPayload) {
      super(0);
      this.$appsCode = appsCode;
      this.$developerPayload = developerPayload;
   }

   @Override
   public final String invoke() {
      // A null code or payload is appended as the text "null".
      StringBuilder builder = (new StringBuilder()).append("buyApplication(appsCode=").append(this.$appsCode).append(", developerPayload=");
      return builder.append(this.$developerPayload).append(')').toString();
   }
}
