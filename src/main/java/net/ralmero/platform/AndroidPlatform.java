/*
 * k_2 subclass, offered only on SDK 29 and above when k_2.a.h() also holds. Construction builds a
 * list of m_2 adapters and keeps those whose c() returns true. Socket calls then go to the first
 * kept adapter whose a(sslSocket) accepts the socket, and do nothing or return null when none
 * does. Trust-manager handling tries gg.d_2.d.a before the superclass, and the cleartext check
 * asks the Android NetworkSecurityPolicy per hostname.
 */
package net.ralmero.platform;

import android.os.Build;
import android.security.NetworkSecurityPolicy;

import net.ralmero.platform.k_2;

import gg.l_2;
import gg.m_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AndroidPlatform extends k_2 {
    public static final Companion Companion = new Companion(null);
    /**
     * Computed once when the class loads; for example SDK 28 yields false whatever h() returns.
     */
    private static final boolean SUPPORTED = k_2.a.h() && Build.VERSION.SDK_INT >= 29;
    private final List<m_2> providers;

    public AndroidPlatform() {
        // Keep only the socket adapters that are usable on this device.
        Iterable<m_2> $this$filter$iv = (Iterable) je.l_2.j(new m_2[]{gg.c_2.a.a(), new l_2(gg.h_2.f.d()), new l_2(gg.k_2.a.a()), new l_2(gg.i_2.a.a())});
        Collection destination$iv$iv = new ArrayList();
        for (Object element$iv$iv : $this$filter$iv) {
            m_2 it = (m_2) element$iv$iv;
            // The kept list preserves array order, which decides which adapter e and g pick when
            // several accept a socket.
            if (it.c()) {
                destination$iv$iv.add(element$iv$iv);
            }
        }
        this.providers = (List) destination$iv$iv;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final boolean isAvailable() {
            return isSupported();
        }

        private Companion() {
        }

        /**
         * Returns null rather than throwing when unsupported, so callers must handle a missing
         * platform.
         */
        public final k_2 buildIfSupported() {
            if (isAvailable()) {
                return new AndroidPlatform();
            }
            return null;
        }
    }

    public static final boolean isSupported() {
        return SUPPORTED;
    }

    @Override
    public ig.c_2 c(X509TrustManager trustManager) {
        Intrinsics.checkNotNullParameter(trustManager, "trustManager");
        ig.c_2 cleaner = gg.d_2.d.a(trustManager);
        // Only a null result from gg.d_2.d.a falls back to the superclass's c.
        return cleaner == null ? super.c(trustManager) : cleaner;
    }

    @Override
    public void e(SSLSocket sslSocket, String hostname, List protocols) {
        Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
        Intrinsics.checkNotNullParameter(protocols, "protocols");
        // hostname is not null-checked and is passed to the chosen adapter's d as given, together
        // with the socket and protocols.
        Iterable<m_2> $this$firstOrNull$iv = this.providers;
        m_2 socketAdapter = null;
        Iterator<m_2> it = $this$firstOrNull$iv.iterator();
        while (true) {
            if (it.hasNext()) {
                m_2 element$iv = it.next();
                if ((element$iv).a(sslSocket)) {
                    socketAdapter = element$iv;
                    break;
                }
            } else {
                break;
            }
        }
        m_2 adapter = socketAdapter;
        // When no adapter accepts the socket, the call returns without touching it.
        if (adapter != null) {
            adapter.d(sslSocket, hostname, protocols);
        }
    }

    @Override
    public String g(SSLSocket sslSocket) {
        Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
        Iterable<m_2> $this$firstOrNull$iv = this.providers;
        m_2 socketAdapter = null;
        Iterator<m_2> it = $this$firstOrNull$iv.iterator();
        while (true) {
            if (it.hasNext()) {
                m_2 element$iv = it.next();
                if ((element$iv).a(sslSocket)) {
                    socketAdapter = element$iv;
                    break;
                }
            } else {
                break;
            }
        }
        m_2 adapter = socketAdapter;
        // Uses the same first-match selection as e; null means no adapter accepted the socket.
        return adapter != null ? adapter.b(sslSocket) : null;
    }

    @Override
    public boolean i(String hostname) {
        Intrinsics.checkNotNullParameter(hostname, "hostname");
        // The answer depends on the app's network security configuration for that hostname.
        NetworkSecurityPolicy networkSecurityPolicy = NetworkSecurityPolicy.getInstance();
        return networkSecurityPolicy.isCleartextTrafficPermitted(hostname);
    }
}
