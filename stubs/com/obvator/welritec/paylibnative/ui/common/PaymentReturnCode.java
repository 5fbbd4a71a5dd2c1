// Stand-in for the pay library's payment return code, an enum that PaymentSuccessFragmentParameters
// compares by identity and parcels. Its codes are not known here, so it lists none.
package com.obvator.welritec.paylibnative.ui.common;

import android.os.Parcel;
import android.os.Parcelable;

public enum PaymentReturnCode implements Parcelable {
    ;

    public static final Parcelable.Creator<PaymentReturnCode> CREATOR = new Parcelable.Creator<PaymentReturnCode>() {
        @Override
        public PaymentReturnCode createFromParcel(Parcel parcel) {
            return valueOf(parcel.readString());
        }

        @Override
        public PaymentReturnCode[] newArray(int size) {
            return new PaymentReturnCode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name());
    }
}
