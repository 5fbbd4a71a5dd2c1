// Stand-in for an HMS push SDK helper under its renamed name (not served by the registry) that
// MyService.createChannels calls before it makes each notification channel. It has nothing to
// prepare here.
package com.huawei.hms.push;

public final class v_2 {
    private v_2() {}

    public static void a() {
    }
}
