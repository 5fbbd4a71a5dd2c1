/*
 * Used as a one-argument callback that ignores the dialog state apart from its null check. It
 * shows no dialog, sets a successful result carrying the stored result, and finishes the billing
 * activity.
 */
package billing.ui;

import android.app.Activity;
import android.content.Intent;

import dialog.ErrorDialogState;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import ru.rustore.sdk.billingclient.presentation.RuStoreBillingClientActivity;

public final class PurchaseAvailabilityHandler extends Lambda implements Function1 {
    public final RuStoreBillingClientActivity activity;
    public final ru.rustore.sdk.billingclient.q.b_2 result;

    public PurchaseAvailabilityHandler(RuStoreBillingClientActivity ruStoreBillingClientActivity, ru.rustore.sdk.billingclient.q.b_2 result) {
        super(1);
        this.activity = ruStoreBillingClientActivity;
        this.result = result;
    }

    @Override
    public final Object invoke(Object obj) {
        // The cast and the check throw if the argument is null or not an ErrorDialogState, before
        // the activity is touched.
        Intrinsics.checkNotNullParameter((ErrorDialogState) obj, "it");
        Activity activity = this.activity;
        ru.rustore.sdk.billingclient.q.b_2 purchaseResult = this.result;
        int i = RuStoreBillingClientActivity.P;
        activity.getClass();
        // -1 is Activity.RESULT_OK, and the stored result rides in the Intent extra.
        activity.setResult(-1, new Intent().putExtra("PURCHASE_AVAILABILITY_RESULT_KEY", purchaseResult));
        activity.finish();
        return Unit.INSTANCE;
    }
}
