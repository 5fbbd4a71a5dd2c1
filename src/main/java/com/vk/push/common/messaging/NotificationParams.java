/*
 * Holds seven optional strings that describe a notification's text, look, channel and click
 * action, and carries them across processes as a Parcelable. Callers build an instance with the
 * nested Builder: its chained setters fill mutable fields, and build() copies them into the
 * immutable object through the constructor that takes the marker. writeToParcel and
 * Creator.createFromParcel must use the same field order, because a parcel stores values by
 * position and has no field names.
 */
package com.vk.push.common.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationParams implements Parcelable {
    /**
     * Android finds this field by name when it unparcels the object, so it must stay public and
     * static.
     */
    @NotNull
    public static final Parcelable.Creator<NotificationParams> CREATOR = new Creator();
    private final String body;
    private final String channelId;
    private final String clickAction;
    private final String color;
    private final String icon;
    private final String imageUrl;
    private final String title;

    /**
     * Public bridge to the private constructor; the marker argument is ignored and may be null, as
     * both the Creator and the Builder pass.
     */
    public NotificationParams(String str, String str2, String str3, String str4, String str5, String str6, String str7, DefaultConstructorMarker defaultConstructorMarker) {
        this(str, str2, str3, str4, str5, str6, str7);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Nullable
    public final String getBody() {
        return this.body;
    }

    @Nullable
    public final String getChannelId() {
        return this.channelId;
    }

    @Nullable
    public final String getClickAction() {
        return this.clickAction;
    }

    @Nullable
    public final String getColor() {
        return this.color;
    }

    @Nullable
    public final String getIcon() {
        return this.icon;
    }

    @Nullable
    public final String getImageUrl() {
        return this.imageUrl;
    }

    @Nullable
    public final String getTitle() {
        return this.title;
    }

    /**
     * The argument order matches both the parcel order and build(), so swapping two arguments
     * would silently put a value in the wrong field.
     */
    private NotificationParams(String str, String str2, String str3, String str4, String str5, String str6, String str7) {
        this.title = str;
        this.body = str2;
        this.imageUrl = str3;
        this.icon = str4;
        this.color = str5;
        this.channelId = str6;
        this.clickAction = str7;
    }

    @Override
    public void writeToParcel(@NotNull Parcel parcel, int i2) {
        Intrinsics.checkNotNullParameter(parcel, "out");
        // This order is the wire format: title, body, imageUrl, icon, color, channelId,
        // clickAction. A new field must go in the same position here and in createFromParcel, and
        // a null value round-trips as null.
        parcel.writeString(this.title);
        parcel.writeString(this.body);
        parcel.writeString(this.imageUrl);
        parcel.writeString(this.icon);
        parcel.writeString(this.color);
        parcel.writeString(this.channelId);
        parcel.writeString(this.clickAction);
    }

    public static final class Creator implements Parcelable.Creator<NotificationParams> {
        @Override
        @NotNull
        public final NotificationParams createFromParcel(@NotNull Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Java evaluates arguments from left to right, so the seven readString calls read the
            // parcel in the order writeToParcel wrote it, with title first and clickAction last.
            return new NotificationParams(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), (DefaultConstructorMarker) null);
        }

        @Override
        @NotNull
        public final NotificationParams[] newArray(int i2) {
            // Returns an array of the requested size with every slot null.
            return new NotificationParams[i2];
        }
    }

    /**
     * Every field starts as null, so any setter left uncalled produces a null in the built params.
     */
    public static final class Builder {
        private String body;
        private String channelId;
        private String clickAction;
        private String color;
        private String icon;
        private String imageUrl;
        private String title;

        @NotNull
        public final NotificationParams build() {
            String str = this.title;
            String str2 = this.body;
            String str3 = this.imageUrl;
            String str4 = this.icon;
            String str5 = this.color;
            String str6 = this.channelId;
            String str7 = this.clickAction;
            return new NotificationParams(str, str2, str3, str4, str5, str6, str7, (DefaultConstructorMarker) null);
        }

        @NotNull
        public final Builder setBody(@Nullable String str) {
            this.body = str;
            return this;
        }

        @NotNull
        public final Builder setChannelId(@Nullable String str) {
            this.channelId = str;
            return this;
        }

        @NotNull
        public final Builder setClickAction(@Nullable String str) {
            this.clickAction = str;
            return this;
        }

        @NotNull
        public final Builder setColor(@Nullable String str) {
            this.color = str;
            return this;
        }

        @NotNull
        public final Builder setIcon(@Nullable String str) {
            this.icon = str;
            return this;
        }

        @NotNull
        public final Builder setImageUrl(@Nullable String str) {
            this.imageUrl = str;
            return this;
        }

        @NotNull
        public final Builder setTitle(@Nullable String str) {
            this.title = str;
            return this;
        }
    }
}
