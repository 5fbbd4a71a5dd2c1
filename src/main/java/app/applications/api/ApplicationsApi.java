/*
 * Contract for the two applications calls as Kotlin suspend functions. Each takes a Continuation
 * and returns either its result (PurchaseInfo or ApplicationInfo) or a suspension marker.
 */
package app.applications.api;

import app.applications.model.ApplicationInfo;
import app.applications.model.PurchaseInfo;
import app.applications.params.PurchaseInfoParams;

import kotlin.coroutines.Continuation;

public interface ApplicationsApi {
   Object buyApplication(String appsCode, String developerPayload, Continuation<? super PurchaseInfo> continuation);

   Object getApplicationPurchaseInfo(String appsCode, PurchaseInfoParams params, Integer waitSec, Continuation<? super ApplicationInfo> continuation);
}
