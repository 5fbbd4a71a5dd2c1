// Stand-in for the pay SDK's app info interface, which pay.AppInfo2 implements. Its defaults know
// only the instance and the device's locale: the values that need the app's context are null here.
package appinfo;

import java.util.Locale;

public interface PackageInfoProvider {
    String getAppId();

    String getChannel();

    String getDeviceId();

    String getInstaller();

    String getLocale();

    String getPackageName();

    String getRegion();

    String getSignature();

    String getVersion();

    final class PackageInfoProviderCompanion {
        private PackageInfoProviderCompanion() {
        }

        public static String getAppId(PackageInfoProvider provider) {
            return null;
        }

        public static String getChannel(PackageInfoProvider provider) {
            return null;
        }

        public static String getDeviceId(PackageInfoProvider provider) {
            return null;
        }

        public static String getInstaller(PackageInfoProvider provider) {
            return null;
        }

        public static String getLocale(PackageInfoProvider provider) {
            return Locale.getDefault().toLanguageTag();
        }

        public static String getRegion(PackageInfoProvider provider) {
            return Locale.getDefault().getCountry();
        }

        public static String getSignature(PackageInfoProvider provider) {
            return null;
        }

        public static String getVersion(PackageInfoProvider provider) {
            return null;
        }
    }
}
