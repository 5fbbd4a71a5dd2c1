/*
 * Defines a fixed set of push-delivery analytics events; each one is a singleton INSTANCE with a
 * fixed event name and a method that builds its parameter map. The base class stores the name. The
 * external and time subfamilies each store the same name again in their own field and override
 * getEventName to return it. A caller picks an INSTANCE, reads getEventName, and passes a Context,
 * a token or two timestamps to get a read-only map of strings.
 */
package com.vk.push.core.analytics;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import kotlin.TuplesKt;

import java.util.Map;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class AnalyticPushDeliveryMetrics {
    @NotNull
    private final String eventName;

    /**
     * Forwards to the private constructor; the marker argument is ignored.
     */
    public AnalyticPushDeliveryMetrics(String str, DefaultConstructorMarker defaultConstructorMarker) {
        this(str);
    }

    @NotNull
    public String getEventName() {
        return this.eventName;
    }

    private AnalyticPushDeliveryMetrics(String str) {
        this.eventName = str;
    }

    public static final class CheckAppCanShowNotificationEvent extends AnalyticPushDeliveryMetrics {

        @NotNull
        public static final AnalyticPushDeliveryMetrics.CheckAppCanShowNotificationEvent INSTANCE = new AnalyticPushDeliveryMetrics.CheckAppCanShowNotificationEvent();

        private CheckAppCanShowNotificationEvent() {
            super("CheckAppCanShowNotificationEvent", (DefaultConstructorMarker) null);
        }

        private final String notificationsEnabledValue(Context context) {
            // On API 24 and higher the value is "true" or "false"; below that it is the literal
            // text "null", so the map never holds a Java null.
            return Build.VERSION.SDK_INT >= 24 ? String.valueOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) : "null";
        }

        @NotNull
        public final Map<String, String> getParams(@NotNull Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // The map has one entry, for example is_app_can_show_notification -> "false" when
            // notifications are turned off for the app.
            return MapsKt.mapOf(TuplesKt.to("is_app_can_show_notification", notificationsEnabledValue(context)));
        }
    }

    /**
     * Stores the name again in its own field and returns it from getEventName; both fields receive
     * the same string, so the returned name is the same either way.
     */
    public static abstract class ExternalAnalyticMetrics extends AnalyticPushDeliveryMetrics {
        @NotNull
        private final String eventName;

        public ExternalAnalyticMetrics(String str, DefaultConstructorMarker defaultConstructorMarker) {
            this(str);
        }

        @Override
        @NotNull
        public String getEventName() {
            return this.eventName;
        }

        private ExternalAnalyticMetrics(String str) {
            super(str, (DefaultConstructorMarker) null);
            this.eventName = str;
        }

        public static final class NewPushTokenEvent extends ExternalAnalyticMetrics {

            @NotNull
            public static final AnalyticPushDeliveryMetrics.ExternalAnalyticMetrics.NewPushTokenEvent INSTANCE = new AnalyticPushDeliveryMetrics.ExternalAnalyticMetrics.NewPushTokenEvent();

            private NewPushTokenEvent() {
                super("NewPushTokenEvent", (DefaultConstructorMarker) null);
            }

            @NotNull
            public final Map<String, String> getParams(@NotNull String str) {
                Intrinsics.checkNotNullParameter(str, "externalToken");
                // The token goes into the map unchanged under the key external_token.
                return MapsKt.mapOf(TuplesKt.to("external_token", str));
            }
        }
    }

    public static abstract class TimeDeliveryMetrics extends AnalyticPushDeliveryMetrics {
        @NotNull
        public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
        @NotNull
        private final String eventName;

        public TimeDeliveryMetrics(String str, DefaultConstructorMarker defaultConstructorMarker) {
            this(str);
        }

        @Override
        @NotNull
        public String getEventName() {
            return this.eventName;
        }

        @NotNull
        public final Map<String, String> getTimeSpentParams(long j2, long j3) {
            // time_spent is the endpoint time minus the server time: for example, 1000 and 1250
            // give "250". No unit conversion is done, and an endpoint clock that lags the server
            // clock gives a negative value.
            return MapsKt.mapOf(TuplesKt.to("received_by_server_at", String.valueOf(j2)), TuplesKt.to("received_by_endpoint_at", String.valueOf(j3)), TuplesKt.to("time_spent", String.valueOf(j3 - j2)));
        }

        private TimeDeliveryMetrics(String str) {
            super(str, (DefaultConstructorMarker) null);
            this.eventName = str;
        }

        /**
         * Has no state or methods.
         */
        public static final class Companion {
            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }

            private Companion() {
            }
        }

        /**
         * The event name sent is the string literal, which ends in "Sdk" rather than the "SDK" in
         * the class name.
         */
        public static final class PushMessageDeliveredToHostSDKEvent extends TimeDeliveryMetrics {

            @NotNull
            public static final AnalyticPushDeliveryMetrics.TimeDeliveryMetrics.PushMessageDeliveredToHostSDKEvent INSTANCE = new AnalyticPushDeliveryMetrics.TimeDeliveryMetrics.PushMessageDeliveredToHostSDKEvent();

            private PushMessageDeliveredToHostSDKEvent() {
                super("PushMessageDeliveredToHostSdk", (DefaultConstructorMarker) null);
            }
        }

        /**
         * Uses the same getTimeSpentParams as the delivered event, so only the event name marks a
         * message as skipped.
         */
        public static final class PushMessageSkippedOnClientSDKEvent extends TimeDeliveryMetrics {

            @NotNull
            public static final AnalyticPushDeliveryMetrics.TimeDeliveryMetrics.PushMessageSkippedOnClientSDKEvent INSTANCE = new AnalyticPushDeliveryMetrics.TimeDeliveryMetrics.PushMessageSkippedOnClientSDKEvent();

            private PushMessageSkippedOnClientSDKEvent() {
                super("PushMessageSkippedOnClientSdk", (DefaultConstructorMarker) null);
            }
        }
    }
}
