// Stand-in for the store SDKs' parameters, built from an optional map (AppUpdateFactory).
package params;

import java.util.HashMap;
import java.util.Map;

public final class SdkParams {
    public static final Companion Companion = new Companion();
    private final Map<String, Object> values;

    SdkParams(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(values);
    }

    public static final class Companion {
        public Builder fromMap(Map map) {
            return new Builder(map);
        }
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        Builder(Map map) {
            if (map != null) values.putAll(map);
        }

        public SdkParams build() {
            return new SdkParams(values);
        }
    }
}
