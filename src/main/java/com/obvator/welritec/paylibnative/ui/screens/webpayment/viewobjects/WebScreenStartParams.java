/*
 * Holds four values for starting a web payment screen (a card flag, a back-navigation flag, a
 * payment URL and a retry flag) as an immutable Parcelable that supports copying. copy$default
 * fills each unchosen argument from an existing instance and then calls copy. writeToParcel and
 * the nested creator share one fixed field order.
 */
package com.obvator.welritec.paylibnative.ui.screens.webpayment.viewobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvator.welritec.paylibnative.ui.common.startparams.StartParams;

import kotlin.jvm.internal.Intrinsics;

public final class WebScreenStartParams implements StartParams {
    private final boolean isBackEnabled;
    private final boolean isCardShouldBeSaved;
    private final boolean isShouldRetry;
    private final String paymentUrl;

    public WebScreenStartParams(boolean isCardShouldBeSaved, boolean isBackEnabled, String paymentUrl, boolean isShouldRetry) {
        this.isCardShouldBeSaved = isCardShouldBeSaved;
        this.isBackEnabled = isBackEnabled;
        this.paymentUrl = paymentUrl;
        this.isShouldRetry = isShouldRetry;
    }

    // Copy with defaults: bits in mask take the value from the source instance
    public static WebScreenStartParams copy$default(WebScreenStartParams params, boolean isCardShouldBeSaved, boolean isBackEnabled, String paymentUrl, boolean isShouldRetry, int mask, Object marker) {
        return params.copy((mask & 1) != 0 ? params.isCardShouldBeSaved : isCardShouldBeSaved, (mask & 2) != 0 ? params.isBackEnabled : isBackEnabled, (mask & 4) != 0 ? params.paymentUrl : paymentUrl, (mask & 8) != 0 ? params.isShouldRetry : isShouldRetry);
    }

    public final WebScreenStartParams copy(boolean isCardShouldBeSaved, boolean isBackEnabled, String paymentUrl, boolean isShouldRetry) {
        return new WebScreenStartParams(isCardShouldBeSaved, isBackEnabled, paymentUrl, isShouldRetry);
    }

    public static final class WebScreenStartParamsCreator implements Parcelable.Creator<WebScreenStartParams> {
        public WebScreenStartParams createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads the card flag, back flag, URL and retry flag in the same order writeToParcel
            // writes them. Any non-zero int becomes true, and the URL can come back null.
            return new WebScreenStartParams(parcel.readInt() != 0, parcel.readInt() != 0, parcel.readString(), parcel.readInt() != 0);
        }

        public WebScreenStartParams[] newArray(int size) {
            return new WebScreenStartParams[size];
        }
    }

    public int describeContents() {
        return 0;
    }

    public final String getPaymentUrl() {
        return this.paymentUrl;
    }

    public final boolean isBackEnabled() {
        return this.isBackEnabled;
    }

    public final boolean isCardShouldBeSaved() {
        return this.isCardShouldBeSaved;
    }

    public final boolean isShouldRetry() {
        return this.isShouldRetry;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof WebScreenStartParams)) {
            return false;
        }

        WebScreenStartParams webScreenStartParams = (WebScreenStartParams) obj;
        if (this.isCardShouldBeSaved != webScreenStartParams.isCardShouldBeSaved) {
            return false;
        }

        if (this.isBackEnabled != webScreenStartParams.isBackEnabled) {
            return false;
        }

        // The URL is compared null-safely, so two instances whose URLs are both null can be equal.
        if (!Intrinsics.areEqual(this.paymentUrl, webScreenStartParams.paymentUrl)) {
            return false;
        }

        return this.isShouldRetry == webScreenStartParams.isShouldRetry;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("WebScreenStartParams(isCardShouldBeSaved=");
        sb.append(this.isCardShouldBeSaved);
        sb.append(", isBackEnabled=");
        sb.append(this.isBackEnabled);
        sb.append(", paymentUrl=");
        sb.append(this.paymentUrl);
        sb.append(", isShouldRetry=");
        return sb.append(this.isShouldRetry).append(')').toString();
    }

    public int hashCode() {
        // Combines the fields with multiplier 31 in constructor order, with true as 1 and a null
        // URL as 0. With both flags and retry true and a null URL, this gives ((1*31+1)*31+0)*31+1
        // = 30753.
        int cardHash = this.isCardShouldBeSaved ? 1 : 0;
        int backBase = cardHash * 31;
        int backHash = this.isBackEnabled ? 1 : 0;
        int urlBase = (backBase + backHash) * 31;
        String url = this.paymentUrl;
        int retryHash = 1;
        int hash = (urlBase + (url == null ? 0 : url.hashCode())) * 31;
        boolean retry = this.isShouldRetry;
        if (!retry) {
            retryHash = 0;
        }
        return hash + retryHash;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        // Each boolean is written as an int of 1 or 0. This order must stay in step with
        // createFromParcel.
        parcel.writeInt(this.isCardShouldBeSaved ? 1 : 0);
        parcel.writeInt(this.isBackEnabled ? 1 : 0);
        parcel.writeString(this.paymentUrl);
        parcel.writeInt(this.isShouldRetry ? 1 : 0);
    }

    /**
     * This creator is what Android calls to rebuild these parameters from a Parcel.
     */
    public static final Parcelable.Creator<WebScreenStartParams> CREATOR = new WebScreenStartParamsCreator();
}
