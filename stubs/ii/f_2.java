// Stand-in for the RuStore push client (renamed ii.f_2; the SDK is not served), written from
// RustorePushProvider's calls: i() sets it up for a project, g() checks that push is available,
// h() asks for the token. Push comes through the RuStore app, which is not on this device, so the
// check answers "not available" and no token is issued.
package ii;

import android.content.Context;

public final class f_2 {
    private String projectId = null;

    public void i(Context context, String projectId) {
        this.projectId = projectId;
    }

    public ci.b_2 g(Context context) {
        return ci.b_2.success(new bi.a_2.b_2(new IllegalStateException("RuStore push is not available for " + projectId)));
    }

    public ci.b_2 h() {
        return ci.b_2.failure(new IllegalStateException("RuStore push is not available: no token"));
    }
}
