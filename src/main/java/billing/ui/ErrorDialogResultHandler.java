/*
 * Used as a one-argument callback with an error-dialog state. It shows the dialog that matches the
 * state's kind, then closes the billing activity. The close sets a successful result whose Intent
 * carries the stored result under the purchase-availability key, so the caller gets it back
 * whichever dialog was shown.
 */
package billing.ui;

import android.app.Activity;
import android.content.Intent;

import availability.ServiceAvailability;

import dialog.ErrorDialogKind;
import dialog.ErrorDialogState;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import ru.rustore.sdk.billingclient.presentation.RuStoreBillingClientActivity;

public final class ErrorDialogResultHandler extends Lambda implements Function1 {
    public final RuStoreBillingClientActivity activity;
    public final ru.rustore.sdk.billingclient.q.b_2 result;

    public ErrorDialogResultHandler(RuStoreBillingClientActivity ruStoreBillingClientActivity, ru.rustore.sdk.billingclient.q.b_2 result) {
        super(1);
        this.activity = ruStoreBillingClientActivity;
        this.result = result;
    }

    @Override
    public final Object invoke(Object obj) {
        ErrorDialogState errorDialogState = (ErrorDialogState) obj;
        Intrinsics.checkNotNullParameter(errorDialogState, "errorDialogState");
        RuStoreBillingClientActivity ruStoreBillingClientActivity = this.activity;
        ErrorDialogKind errorDialogKind = errorDialogState.kind;
        int i = RuStoreBillingClientActivity.P;
        ruStoreBillingClientActivity.getClass();
        // Dialogs are picked by ordinal: 0 shows the error dialog, 1 the warning dialog and 2 the
        // info dialog. Any other ordinal shows none, and the activity still finishes. Reordering
        // the constants of ErrorDialogKind would change which dialog each kind gets.
        int ordinal = errorDialogKind.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    ServiceAvailability.instance.showInfoDialog(ruStoreBillingClientActivity);
                }
            } else {
                ServiceAvailability.instance.showWarningDialog(ruStoreBillingClientActivity);
            }
        } else {
            ServiceAvailability.instance.showErrorDialog(ruStoreBillingClientActivity);
        }
        Activity activity = this.activity;
        ru.rustore.sdk.billingclient.q.b_2 purchaseResult = this.result;
        activity.getClass();
        // The result code -1 equals Activity.RESULT_OK. The stored result goes into the extra, and
        // the activity is closed right after.
        activity.setResult(-1, new Intent().putExtra("PURCHASE_AVAILABILITY_RESULT_KEY", purchaseResult));
        activity.finish();
        return Unit.INSTANCE;
    }
}
