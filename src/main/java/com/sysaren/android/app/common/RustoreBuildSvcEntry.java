/*
 * A content provider whose data methods are empty stubs and whose onCreate hands it to
 * MyApp.setHooks; since providers are created before Application.onCreate, MyApp.onCreate finds
 * these hooks in place. onAppInit does nothing, so push setup waits for onAppStart.
 * createEventSink picks an analytics helper by the same first two checks as onAppStart and returns
 * null otherwise, and the other factories return null.
 */
package com.sysaren.android.app.common;

import app.talk.circle.PushAvailability;
import app.talk.circle.PushConfig;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RustoreBuildSvcEntry extends ContentProvider implements MyApp.AppHooks
{
// ----- impl -----

	@Override
	public void onAppInit(Context ctx) {
	}

	@Override
	public void onAppStart() {
		try {
			// The first push path that applies wins: PushConfig.isFcmConfigured, then
			// PushAvailability.isHmsAvailable, else RustorePushProvider.init; any Throwable is
			// dropped, so a failed setup leaves startup running without a token request.
			if (PushConfig.isFcmConfigured(MyApp.getInstance())) {
				FcmPushProvider.registerFcmToken();
			} else if (PushAvailability.isHmsAvailable(MyApp.getInstance())) {
				HcmPushProvider.requestHcmToken();
			} else {
				RustorePushProvider.init();
			}
		} catch (Throwable ignored) {}
	}

	@Override
	public MyApp.LifecycleHooks createLifecycleHooks(Context ctx) { return null; }
	@Override
	public MyApp.ScreenHooks createScreenHooks(Context ctx) { return null; }
	@Override
	public MyApp.ActivityHooks createActivityHooks(Context ctx) { return null; }
	@Override
	public MyApp.ReadyHook createReadyHook(Context ctx) { return null; }

	@Override
	public MyApp.EventSink createEventSink(Context ctx)
	{
		if (PushConfig.isFcmConfigured(ctx))
			return new FirebaseAnalyticsHelper(ctx);
		if (PushAvailability.isHmsAvailable(ctx))
			return new HiAnalyticsHelper(ctx);
		return null;
	}

// ----- firing -----

	@Override
	public boolean onCreate() {
		MyApp.setHooks(this);

		return false;
	}

	// --- these are stubs ---

	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		return null;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}
}
