/*
 * A value key built from an Api, its options and a tag, for use in hash-based maps. Two keys are
 * equal when all three parts are equal, with nulls allowed. The hash is computed once from the
 * same three parts.
 */
package gms.compat;

public final class ClientApiKey {
    private final com.google.android.gms.common.api.Api api;
    private final com.google.android.gms.common.api.Api.ApiOptions options;
    private final String tag;
    private final int hash;

    private ClientApiKey(com.google.android.gms.common.api.Api api, com.google.android.gms.common.api.Api.ApiOptions options, String tag) {
        this.api = api;
        this.options = options;
        this.tag = tag;
        // The fields are final, so the hash is cached once here and stays consistent with equals.
        hash = com.google.android.gms.common.internal.Objects.hashCode(api, options, tag);
    }

    public static ClientApiKey of(com.google.android.gms.common.api.Api api, com.google.android.gms.common.api.Api.ApiOptions options, String tag) {
        return new ClientApiKey(api, options, tag);
    }

    public final String getApiName() {
        // Delegates to the Api object's own zad().
        return api.zad();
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
        return com.google.android.gms.common.internal.Objects.equal(api, other.api) && com.google.android.gms.common.internal.Objects.equal(options, other.options) && com.google.android.gms.common.internal.Objects.equal(tag, other.tag);
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
