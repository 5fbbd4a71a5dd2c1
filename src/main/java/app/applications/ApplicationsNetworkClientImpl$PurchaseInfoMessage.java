/*
 * A lazy log message for a purchase-info lookup. It keeps the apps code, params and wait time, and
 * joins them into "getApplicationPurchaseInfo(code, params, waitSec=n)" only when invoke() is
 * called.
 */
package app.applications;

import app.applications.params.PurchaseInfoParams;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ApplicationsNetworkClientImpl$PurchaseInfoMessage extends Lambda<String> implements Function0<String> {
   final String $appsCode;
   final PurchaseInfoParams $params;
   final Integer $waitSec;

   public ApplicationsNetworkClientImpl$PurchaseInfoMessage(String appsCode, PurchaseInfoParams params, Integer waitSec) {
      super(0);
      this.$appsCode = appsCode;
      this.$params = params;
      this.$waitSec = waitSec;
   }

   @Override
   public final String invoke() {
      // params appears through its own toString, and a null params or waitSec prints as "null",
      // e.g. "waitSec=null".
      return "getApplicationPurchaseInfo(" + this.$appsCode + ", " + this.$params + ", waitSec=" + this.$waitSec + ')';
   }
}
