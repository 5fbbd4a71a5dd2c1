// Stand-in for the store SDKs' registry of the SDKs an app uses. The store that would read it is
// not here, so a registration is dropped.
package registry;

import android.content.Context;

import sdkinfo.SdkInfo;

public final class SdkRegistry {
    public static final SdkRegistry INSTANCE = new SdkRegistry();

    private SdkRegistry() {}

    public void register(Context context, String packageName, SdkInfo info) {
    }
}
