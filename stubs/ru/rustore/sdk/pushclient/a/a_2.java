// Stand-in for the RuStore push client's internal holder (renamed a.a_2) that ArbiterBroadcastReceiver
// tells of a master host update. The RuStore SDK is not served: there is no master host to look up
// again here, so h() does nothing.
package ru.rustore.sdk.pushclient.a;

public final class a_2 {
    public static final a_2 u = new a_2();

    public void h() {
    }
}
