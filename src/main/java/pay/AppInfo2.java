/*
 * Describes an app by its package name alone. The stored name answers getPackageName, and every
 * other property comes from a PackageInfoProvider companion helper. Each helper receives this
 * object, so it can work from the package name.
 */
package pay;

import appinfo.PackageInfoProvider;
import kotlin.jvm.internal.Intrinsics;

public final class AppInfo2 implements PackageInfoProvider {
    /**
     * Set once in the constructor and never null; it is the only state this object holds.
     */
    public final String packageName;

    public AppInfo2(String str) {
        Intrinsics.checkNotNullParameter(str, "packageName");
        this.packageName = str;
    }

    @Override
    public final String getAppId() {
        // Each delegating getter recomputes its value on every call, because nothing is cached
        // here.
        return PackageInfoProvider.PackageInfoProviderCompanion.getAppId(this);
    }

    @Override
    public final String getChannel() {
        return PackageInfoProvider.PackageInfoProviderCompanion.getChannel(this);
    }

    @Override
    public final String getDeviceId() {
        return PackageInfoProvider.PackageInfoProviderCompanion.getDeviceId(this);
    }

    @Override
    public final String getInstaller() {
        return PackageInfoProvider.PackageInfoProviderCompanion.getInstaller(this);
    }

    @Override
    public final String getLocale() {
        return PackageInfoProvider.PackageInfoProviderCompanion.getLocale(this);
    }

    @Override
    public final String getPackageName() {
        return this.packageName;
    }

    @Override
    public final String getRegion() {
        return PackageInfoProvider.PackageInfoProviderCompanion.getRegion(this);
    }

    @Override
    public final String getSignature() {
        return PackageInfoProvider.PackageInfoProviderCompanion.getSignature(this);
    }

    @Override
    public final String getVersion() {
        return PackageInfoProvider.PackageInfoProviderCompanion.getVersion(this);
    }
}
