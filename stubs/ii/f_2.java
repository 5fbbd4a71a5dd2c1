// Stand-in for the RuStore push client (renamed ii.f_2; the SDK is not served), written from
// RustorePushProvider's calls: i() sets it up for a project, g() checks that push is available,
// h() asks for the token. Push comes through the RuStore app, which is not on this device, so the
// check answers "not available" and no token is issued, unless a test has put the RuStore app on
// the device with the token it issues (setDeviceToken, called only by tests).
package ii;

import android.content.Context;

public final class f_2 {
    private static volatile String deviceToken = null;
    private String projectId = null;

    /** Called only by tests: the RuStore app is on the device and issues this token (null: not there). */
    public static void setDeviceToken(String token) {
        deviceToken = token;
    }

    public void i(Context context, String projectId) {
        this.projectId = projectId;
    }

    public ci.b_2 g(Context context) {
        if (deviceToken != null) return ci.b_2.success(new bi.a_2.a_3());
        return ci.b_2.success(new bi.a_2.b_2(new IllegalStateException("RuStore push is not available for " + projectId)));
    }

    public ci.b_2 h() {
        String token = deviceToken;
        if (token != null) return ci.b_2.success(token);
        return ci.b_2.failure(new IllegalStateException("RuStore push is not available: no token"));
    }
}
