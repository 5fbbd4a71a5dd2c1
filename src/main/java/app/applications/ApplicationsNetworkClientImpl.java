/*
 * Sends the two applications calls over the shared NetworkClient and turns the responses into
 * model objects. buyApplication posts a serialized BuyRequest to the buy path, and
 * getApplicationPurchaseInfo issues a get to a path built from its inputs. Both methods log a lazy
 * message first and send under the applications category. Each hands the client a callback that
 * runs the raw RequestDescriptor through ServiceFactory to build PurchaseInfo or ApplicationInfo.
 * As Kotlin suspend functions seen from Java, they take a Continuation and return either the
 * result or a suspension marker.
 */
package app.applications;

import app.applications.api.ApplicationsApi;
import app.applications.dto.ApplicationInfoRequest;
import app.applications.dto.PurchaseInfoRequest;
import app.applications.model.ApplicationInfo;
import app.applications.model.PurchaseInfo;
import app.applications.params.PurchaseInfoParams;
import app.applications.request.BuyRequest;

import app.logging.Logger;
import app.logging.LoggerFactory;

import app.network.NetworkClient;
import app.network.RequestDescriptor;
import app.network.category.PayRequest;
import app.network.parsing.RequestMapper;
import app.network.parsing.ServiceFactory;
import app.network.request.RequestBody;
import app.network.response.RequestExecutor;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import of.k_2;

public final class ApplicationsNetworkClientImpl implements ApplicationsApi {
   private final ApplicationsUrlPathProvider applicationsUrlPathProvider;
   private final NetworkClient networkClient;
   private final zc.a_2 json;
   private final Logger logger;

   /**
    * Each dependency is checked for null here, so a missing binding fails at construction instead
    * of on the first request. The logger is created once with a fixed tag.
    */
   public ApplicationsNetworkClientImpl(ApplicationsUrlPathProvider applicationsUrlPathProvider, NetworkClient networkClient, zc.a_2 json, LoggerFactory loggerFactory) {
      Intrinsics.checkNotNullParameter(applicationsUrlPathProvider, "applicationsUrlPathProvider");
      Intrinsics.checkNotNullParameter(networkClient, "networkClient");
      Intrinsics.checkNotNullParameter(json, "json");
      Intrinsics.checkNotNullParameter(loggerFactory, "loggerFactory");
      this.applicationsUrlPathProvider = applicationsUrlPathProvider;
      this.networkClient = networkClient;
      this.json = json;
      this.logger = loggerFactory.get("ApplicationsNetworkClientImpl");
   }

   @Override
   public Object buyApplication(String appsCode, String developerPayload, Continuation<? super PurchaseInfo> continuation) {
      // Logged before the request is built; the message object defers building its string until
      // invoke().
      Logger.DefaultImpls.logWithDefaults(this.logger, (Throwable)null, new ApplicationsNetworkClientImpl$BuyApplicationMessage(appsCode, developerPayload), 1, (Object)null);
      BuyRequest request = new BuyRequest(appsCode, developerPayload);
      NetworkClient client = this.networkClient;
      String path = this.applicationsUrlPathProvider.getBuyPath();
      PayRequest category = ApplicationsConstants.getApplicationsCategory();
      zc.a_2 json = this.json;
      // The body comes from json.b, given the request and a value that k_2.b derives from json.a()
      // and the reflected BuyRequest type. The lambda parses the response with parsePurchaseInfo.
      return client.post(path, category, json.b(k_2.b(json.a(), Reflection.typeOf(BuyRequest.class)), request), response -> parsePurchaseInfo(this, response), continuation);
   }

   @Override
   public Object getApplicationPurchaseInfo(String appsCode, PurchaseInfoParams params, Integer waitSec, Continuation<? super ApplicationInfo> continuation) {
      Logger.DefaultImpls.logWithDefaults(this.logger, (Throwable)null, new ApplicationsNetworkClientImpl$PurchaseInfoMessage(appsCode, params, waitSec), 1, (Object)null);
      // appsCode, params and waitSec are used only to build the path from getPurchaseInfoPath, and
      // parseApplicationInfo handles the response.
      return NetworkClient.getWithDefaults(this.networkClient, this.applicationsUrlPathProvider.getPurchaseInfoPath(appsCode, params, waitSec), ApplicationsConstants.getApplicationsCategory(), response -> parseApplicationInfo(this, response), null, continuation, 8, (Object)null);
   }

   /**
    * Static with an explicit owner, since the lambda captures this. It builds a RequestExecutor
    * for PurchaseInfoRequest from json.a(), json and the raw body, runs it on a RequestBody mapped
    * from the whole response, and casts the result to PurchaseInfo.
    */
   private static final PurchaseInfo parsePurchaseInfo(ApplicationsNetworkClientImpl self, RequestDescriptor response) {
      Intrinsics.checkNotNullParameter(self, "this$0");
      Intrinsics.checkNotNullParameter(response, "it");
      zc.a_2 json = self.json;
      String body = response.getBody();
      return (PurchaseInfo)((RequestExecutor)ServiceFactory.create(PurchaseInfoRequest.class, json.a(), json, body)).execute(new RequestBody(RequestMapper.map(response)));
   }

   /**
    * Follows the same steps as parsePurchaseInfo but uses ApplicationInfoRequest; a result of
    * another type fails the cast with ClassCastException.
    */
   private static final ApplicationInfo parseApplicationInfo(ApplicationsNetworkClientImpl self, RequestDescriptor response) {
      Intrinsics.checkNotNullParameter(self, "this$0");
      Intrinsics.checkNotNullParameter(response, "it");
      zc.a_2 json = self.json;
      String body = response.getBody();
      return (ApplicationInfo)((RequestExecutor)ServiceFactory.create(ApplicationInfoRequest.class, json.a(), json, body)).execute(new RequestBody(RequestMapper.map(response)));
   }
}
