// Stand-in for the store SDKs' description of one SDK: its name, version and parameters.
package sdkinfo;

import java.util.Map;

public final class SdkInfo {
    public final String name, version;
    public final Map<String, Object> params;

    public SdkInfo(String name, String version, Map<String, Object> params) {
        this.name = name;
        this.version = version;
        this.params = params;
    }
}
