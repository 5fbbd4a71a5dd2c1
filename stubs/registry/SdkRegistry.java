// Stand-in for the store SDKs' registry of the SDKs an app uses. The store is not here to read
// it, so it is kept in memory, by package name.
package registry;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import sdkinfo.SdkInfo;

public final class SdkRegistry {
    public static final SdkRegistry INSTANCE = new SdkRegistry();
    private final Map<String, SdkInfo> registered = new HashMap<>();

    private SdkRegistry() {}

    public synchronized void register(Context context, String packageName, SdkInfo info) {
        registered.put(packageName + "/" + info.name, info);
    }
}
