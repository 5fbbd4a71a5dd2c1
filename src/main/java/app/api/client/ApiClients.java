/*
 * Immutable holder that pairs a required OkHttpClient with a required Gson instance, rejecting
 * null for either at construction.
 */
package app.api.client;

import com.google.gson.Gson;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;

public final class ApiClients {
    public final Gson gson;
    public final OkHttpClient okHttpClient;

    public ApiClients(OkHttpClient okHttpClient, Gson gson) {
        Intrinsics.checkNotNullParameter(okHttpClient, "okHttpClient");
        Intrinsics.checkNotNullParameter(gson, "gson");
        this.okHttpClient = okHttpClient;
        this.gson = gson;
    }
}
