// Stand-in for the store SDKs' description of one SDK (its name, version and parameters), which
// AppUpdateFactory registers.
package sdkinfo;

import java.util.Map;

public final class SdkInfo {
    public SdkInfo(String name, String version, Map<String, Object> params) {
    }
}
