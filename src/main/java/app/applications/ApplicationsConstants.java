/*
 * Holds the payment request category, PayRequest.APPLICATIONS, that the applications network calls
 * send under, behind a static getter.
 */
package app.applications;

import app.network.category.PayRequest;

public abstract class ApplicationsConstants {
   private static final PayRequest applicationsCategory;

   static {
      applicationsCategory = PayRequest.APPLICATIONS;
   }

   public static final PayRequest getApplicationsCategory() {
      return applicationsCategory;
   }
}
