/*
 * Builds update managers and records this SDK's name, version and settings in the shared registry
 * under the app's package name. `create` goes through `create$default` with the map left out, so
 * it reaches `createWithConfig` with a null map. `createWithConfig` registers before it builds the
 * manager, and it does both on every call.
 */
package app.update;

import android.content.Context;

import java.util.Map;

import appupdate.AppUpdateManager;

import appupdateimpl.AppUpdateManagerImpl;

import kotlin.jvm.internal.Intrinsics;

import params.SdkParams;

import registry.SdkRegistry;

import sdkinfo.SdkInfo;

public final class AppUpdateFactory {
    public static final AppUpdateFactory INSTANCE = new AppUpdateFactory();

    /**
     * Bit 2 of the mask marks the second optional argument, the map, as left out, so it becomes
     * null. For example, a mask of 2 turns any passed map into null.
     */
    public static AppUpdateManager create$default(AppUpdateFactory appUpdateFactory, Context context, Map map, int i, Object obj) {
        if ((i & 2) != 0) {
            map = null;
        }
        return appUpdateFactory.createWithConfig(context, map);
    }

    public final AppUpdateManager create(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return create$default(this, context, null, 2, null);
    }

    public final AppUpdateManager createWithConfig(Context context, Map map) {
        Intrinsics.checkNotNullParameter(context, "context");
        SdkRegistry sdkRegistry = SdkRegistry.INSTANCE;
        String packageName = context.getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "context.packageName");
        // The map, which may be null, is turned into params and then into a map again. This is
        // saved with the name and version under the app's package name, so each call registers
        // again.
        sdkRegistry.register(context, packageName, new SdkInfo("ru.rustore.sdk:appupdate", "1.0.1", SdkParams.Companion.fromMap(map).build().toMap()));
        // A new manager is returned on each call; none is cached.
        return new AppUpdateManagerImpl(context);
    }

    private AppUpdateFactory() {}
}
