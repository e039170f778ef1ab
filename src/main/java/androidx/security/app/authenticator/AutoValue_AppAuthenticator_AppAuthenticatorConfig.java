/*
 * Immutable value holding a nested permission map, a map of expected identities and a digest
 * algorithm name, each checked non-null at construction and returned as stored by its getter.
 * Equality, hashing and the string form all use the three values, so configs with the same
 * contents compare and hash alike.
 */
package androidx.security.app.authenticator;

import java.util.Map;
import java.util.Set;

final class AutoValue_AppAuthenticator_AppAuthenticatorConfig extends AppAuthenticator.AppAuthenticatorConfig {

    private final Map<String, Map<String, Set<String>>> permissionAllowMap;

    private final Map<String, Set<String>> expectedIdentities;

    private final String digestAlgorithm;

    AutoValue_AppAuthenticator_AppAuthenticatorConfig(
            Map<String, Map<String, Set<String>>> permissionAllowMap,
            Map<String, Set<String>> expectedIdentities,
            String digestAlgorithm) {
        // Each null check runs before its field is assigned, so when several arguments are null
        // the exception names the first in parameter order.
        if (permissionAllowMap == null) {
            throw new NullPointerException("Null permissionAllowMap");
        }
        this.permissionAllowMap = permissionAllowMap;
        if (expectedIdentities == null) {
            throw new NullPointerException("Null expectedIdentities");
        }
        this.expectedIdentities = expectedIdentities;
        if (digestAlgorithm == null) {
            throw new NullPointerException("Null digestAlgorithm");
        }
        this.digestAlgorithm = digestAlgorithm;
    }

    @Override
    Map<String, Map<String, Set<String>>> getPermissionAllowMap() {
        return permissionAllowMap;
    }

    @Override
    Map<String, Set<String>> getExpectedIdentities() {
        return expectedIdentities;
    }

    @Override
    String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    @Override
    public String toString() {
        return "AppAuthenticatorConfig{"
                + "permissionAllowMap=" + permissionAllowMap + ", "
                + "expectedIdentities=" + expectedIdentities + ", "
                + "digestAlgorithm=" + digestAlgorithm
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any subtype of the parent config and reads it through its getters, so equality
        // does not depend on this concrete class.
        if (o instanceof AppAuthenticator.AppAuthenticatorConfig) {
            AppAuthenticator.AppAuthenticatorConfig that = (AppAuthenticator.AppAuthenticatorConfig) o;
            // Map.equals and Set.equals compare by contents, so nested maps built separately with
            // the same entries are equal.
            return (this.permissionAllowMap.equals(that.getPermissionAllowMap()))
                    && (this.expectedIdentities.equals(that.getExpectedIdentities()))
                    && (this.digestAlgorithm.equals(that.getDigestAlgorithm()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, before each field, multiplies by 1000003 and XORs in that field's hash;
        // int overflow wraps, and field order changes the result.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.permissionAllowMap.hashCode();
        h$ *= 1000003;
        h$ ^= this.expectedIdentities.hashCode();
        h$ *= 1000003;
        h$ ^= this.digestAlgorithm.hashCode();
        return h$;
    }

}
