package gms.compat;

/**
 * Key built from api, options and tag. The hash is computed once, over the same three fields that
 * equals compares.
 */
public final class ClientApiKey {
    private final t2.a_2 api;
    private final t2.a_2.d_2 options;
    private final String tag;
    private final int hash;

    private ClientApiKey(t2.a_2 api, t2.a_2.d_2 options, String tag) {
        this.api = api;
        this.options = options;
        this.tag = tag;
        // Caching the hash relies on these fields' hashes staying fixed afterwards.
        hash = w2.g_2.b(api, options, tag);
    }

    public static ClientApiKey of(t2.a_2 api, t2.a_2.d_2 options, String tag) {
        return new ClientApiKey(api, options, tag);
    }

    public final String getApiName() {
        return api.c();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ClientApiKey)) {
            return false;
        }
        ClientApiKey other = (ClientApiKey) obj;
        return w2.g_2.a(api, other.api) && w2.g_2.a(options, other.options) && w2.g_2.a(tag, other.tag);
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
