/*
 * A content provider whose onCreate registers it through MyApp.setHooks before MyApp.onCreate
 * runs, so that onCreate's onAppInit call reaches it. onAppInit starts RustorePushProvider only
 * when neither PushConfig.isFcmConfigured nor PushAvailability.isHmsAvailable holds; onAppStart
 * does nothing. The factories return UpdateHelper, BillingHelper and ReviewHelper on every call,
 * plus a sign-in helper and an analytics sink chosen by those same two checks, or null when
 * neither holds. The data methods are empty stubs.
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

import com.sysaren.android.app.ui.BillingHelper;
import com.sysaren.android.app.ui.GoogleSignInHelper;
import com.sysaren.android.app.ui.HuaweiSignInHelper;
import com.sysaren.android.app.ui.ReviewHelper;
import com.sysaren.android.app.ui.UpdateHelper;

public class RustoreBuildUiEntry extends ContentProvider implements MyApp.AppHooks
{
// ----- impl -----

	@Override
	public void onAppInit(Context ctx) {
		try {
			// The isInitialized check keeps a second onAppInit in the same process from starting
			// RustorePushProvider again; any Throwable is dropped so startup goes on without push.
			if (!PushConfig.isFcmConfigured(MyApp.getInstance())
					&& !PushAvailability.isHmsAvailable(MyApp.getInstance())
					&& !RustorePushProvider.isInitialized()) {
				RustorePushProvider.init();
			}
		} catch (Throwable ignored) {}
	}

	@Override
	public void onAppStart() {
	}

	@Override
	public MyApp.LifecycleHooks createLifecycleHooks(Context ctx) { return new UpdateHelper(); }
	@Override
	public MyApp.ScreenHooks createScreenHooks(Context ctx) { return new BillingHelper(ctx); }
	@Override
	public MyApp.ActivityHooks createActivityHooks(Context ctx)
	{
		// The checks run in the same order as in createEventSink, so the sign-in helper and the
		// analytics sink come from the same first matching check.
		if (PushConfig.isFcmConfigured(ctx)) {
			return new GoogleSignInHelper();
		}
		if (PushAvailability.isHmsAvailable(ctx)) {
			return new HuaweiSignInHelper();
		}
		return null;
	}
	@Override
	public MyApp.ReadyHook createReadyHook(Context ctx) { return new ReviewHelper(); }

	@Override
	public MyApp.EventSink createEventSink(Context ctx)
	{
		if (PushConfig.isFcmConfigured(ctx)) {
			return new FirebaseAnalyticsHelper(ctx);
		}
		if (PushAvailability.isHmsAvailable(ctx)) {
			return new HiAnalyticsHelper(ctx);
		}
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
