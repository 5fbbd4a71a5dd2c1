/*
 * An immutable token with an optional expiry time. Equality and the hash both use the token and
 * the expiry, with null allowed in either.
 */
package push.model;

import java.util.Objects;

public final class ClientKey {
    private final Long expiresAt;
    private final String token;

    public ClientKey(String str, Long l) {
        this.token = str;
        this.expiresAt = l;
    }

    public String getToken() {
        return this.token;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass() makes only exact ClientKey instances equal.
        if (obj == null || ClientKey.class != obj.getClass()) {
            return false;
        }
        ClientKey clientKey = (ClientKey) obj;
        if (!Objects.equals(this.token, clientKey.token)) {
            return false;
        }
        return Objects.equals(this.expiresAt, clientKey.expiresAt);
    }

    public int hashCode() {
        String str = this.token;
        int i = 0;
        // For example, token "a" with expiry 5 gives 97 × 31 + 5 = 3012. With a null expiry it
        // gives 3007.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        Long l = this.expiresAt;
        if (l != null) {
            i = l.hashCode();
        }
        return hashCode + i;
    }
}
