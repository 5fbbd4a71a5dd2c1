/*
 * Holds the values for a payment success screen (whether invoice details are shown, an optional
 * return code, an amount label, a subscription flag and an optional extra message) as an immutable
 * object that can be passed through an Android Parcel. writeToParcel and the nested creator must
 * agree on one field order. equals, hashCode and toString each cover the same five fields, so a
 * new field has to be added to all of them.
 */
package com.obvator.welritec.paylibnative.ui.screens.paymentsuccess;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvator.welritec.paylibnative.ui.common.PaymentReturnCode;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PaymentSuccessFragmentParameters implements Parcelable {
    private final String additionalMessage;
    private final boolean isInvoiceDetailsShouldBeShown;
    private final boolean isSubscription;
    private final PaymentReturnCode paymentReturnCode;
    private final String paymentVisibleAmountLabel;

    public PaymentSuccessFragmentParameters(boolean isInvoiceDetailsShouldBeShown, PaymentReturnCode paymentReturnCode, String paymentVisibleAmountLabel, boolean isSubscription, String additionalMessage) {
        this.isInvoiceDetailsShouldBeShown = isInvoiceDetailsShouldBeShown;
        this.paymentReturnCode = paymentReturnCode;
        this.paymentVisibleAmountLabel = paymentVisibleAmountLabel;
        this.isSubscription = isSubscription;
        this.additionalMessage = additionalMessage;
    }

    public static final class PaymentSuccessFragmentParametersCreator implements Parcelable.Creator<PaymentSuccessFragmentParameters> {
        public PaymentSuccessFragmentParameters createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Java evaluates arguments left to right, so the reads follow the write order: invoice
            // flag int, then a presence int for the return code (0 means null, otherwise the
            // code's own parcel data follows), then the label string, subscription int and message
            // string. Any non-zero int is read as true.
            return new PaymentSuccessFragmentParameters(parcel.readInt() != 0, (PaymentReturnCode) (parcel.readInt() == 0 ? null : PaymentReturnCode.CREATOR.createFromParcel(parcel)), parcel.readString(), parcel.readInt() != 0, parcel.readString());
        }

        public PaymentSuccessFragmentParameters[] newArray(int size) {
            return new PaymentSuccessFragmentParameters[size];
        }
    }

    // Defaults-aware constructor: bits in mask mark arguments that fall back to null
    public PaymentSuccessFragmentParameters(boolean isInvoiceDetailsShouldBeShown, PaymentReturnCode paymentReturnCode, String paymentVisibleAmountLabel, boolean isSubscription, String additionalMessage, int mask, DefaultConstructorMarker marker) {
        // Bit 1 << i refers to the i-th parameter, so 2, 4 and 16 null out the return code, the
        // label and the message. Bits 1 and 8, for the two booleans, are not checked. For example,
        // mask 6 keeps the message but gives a null code and a null label.
        this(isInvoiceDetailsShouldBeShown, (mask & 2) != 0 ? null : paymentReturnCode, (mask & 4) != 0 ? null : paymentVisibleAmountLabel, isSubscription, (mask & 16) != 0 ? null : additionalMessage);
    }

    public int describeContents() {
        return 0;
    }

    public final String getAdditionalMessage() {
        return this.additionalMessage;
    }

    public final PaymentReturnCode getPaymentReturnCode() {
        return this.paymentReturnCode;
    }

    public final String getPaymentVisibleAmountLabel() {
        return this.paymentVisibleAmountLabel;
    }

    public final boolean isInvoiceDetailsShouldBeShown() {
        return this.isInvoiceDetailsShouldBeShown;
    }

    public final boolean isSubscription() {
        return this.isSubscription;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PaymentSuccessFragmentParameters)) {
            return false;
        }

        PaymentSuccessFragmentParameters paymentSuccessFragmentParameters = (PaymentSuccessFragmentParameters) obj;
        if (this.isInvoiceDetailsShouldBeShown != paymentSuccessFragmentParameters.isInvoiceDetailsShouldBeShown) {
            return false;
        }

        // The return code is compared with !=, that is by reference, while the two strings below
        // use null-safe value equality.
        if (this.paymentReturnCode != paymentSuccessFragmentParameters.paymentReturnCode) {
            return false;
        }

        if (!Intrinsics.areEqual(this.paymentVisibleAmountLabel, paymentSuccessFragmentParameters.paymentVisibleAmountLabel)) {
            return false;
        }

        if (this.isSubscription != paymentSuccessFragmentParameters.isSubscription) {
            return false;
        }

        return Intrinsics.areEqual(this.additionalMessage, paymentSuccessFragmentParameters.additionalMessage);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("PaymentSuccessFragmentParameters(isInvoiceDetailsShouldBeShown=");
        sb.append(this.isInvoiceDetailsShouldBeShown);
        sb.append(", paymentReturnCode=");
        sb.append(this.paymentReturnCode);
        sb.append(", paymentVisibleAmountLabel=");
        sb.append(this.paymentVisibleAmountLabel);
        sb.append(", isSubscription=");
        sb.append(this.isSubscription);
        sb.append(", additionalMessage=");
        return sb.append(this.additionalMessage).append(')').toString();
    }

    public int hashCode() {
        // Folds the five fields with multiplier 31 in constructor order, counting true as 1 and
        // null as 0. With only the invoice flag true and everything else null or false, the result
        // is 31^4 = 923521.
        int invoiceHash = this.isInvoiceDetailsShouldBeShown ? 1 : 0;
        int returnCodeBase = invoiceHash * 31;
        PaymentReturnCode paymentReturnCode = this.paymentReturnCode;
        int labelHash = 0;
        int hash = (returnCodeBase + (paymentReturnCode == null ? 0 : paymentReturnCode.hashCode())) * 31;
        String label = this.paymentVisibleAmountLabel;
        if (label != null) {
            labelHash = label.hashCode();
        }
        int subscriptionBase = (hash + labelHash) * 31;
        boolean subscription = this.isSubscription;
        int subscriptionHash = 1;
        if (!subscription) {
            subscriptionHash = 0;
        }
        int messageBase = (subscriptionBase + subscriptionHash) * 31;
        String message = this.additionalMessage;
        return messageBase + (message != null ? message.hashCode() : 0);
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeInt(this.isInvoiceDetailsShouldBeShown ? 1 : 0);
        PaymentReturnCode paymentReturnCode = this.paymentReturnCode;
        // The presence int comes before the return code so that createFromParcel can tell a null
        // code from a written one.
        if (paymentReturnCode == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            paymentReturnCode.writeToParcel(parcel, flags);
        }
        parcel.writeString(this.paymentVisibleAmountLabel);
        parcel.writeInt(this.isSubscription ? 1 : 0);
        parcel.writeString(this.additionalMessage);
    }

    /**
     * Android looks up this static CREATOR field when it rebuilds the object from a Parcel, so its
     * name and type must stay as they are.
     */
    public static final Parcelable.Creator<PaymentSuccessFragmentParameters> CREATOR = new PaymentSuccessFragmentParametersCreator();
}
