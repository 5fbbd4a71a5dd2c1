// Stand-in for the RuStore push client's message (renamed aj.b_2; the SDK is not served): a() is
// the message's data.
package aj;

import java.util.HashMap;
import java.util.Map;

public final class b_2 {
    private final Map<String, String> data;

    public b_2(Map<String, String> data) {
        this.data = data != null ? new HashMap<>(data) : new HashMap<String, String>();
    }

    public Map<String, String> a() {
        return data;
    }
}
