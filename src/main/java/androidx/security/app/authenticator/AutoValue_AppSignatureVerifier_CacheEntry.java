/*
 * Immutable pair of a verification outcome and the last-update time it goes with, compared and
 * hashed by both values.
 */
package androidx.security.app.authenticator;

final class AutoValue_AppSignatureVerifier_CacheEntry extends AppSignatureVerifier.CacheEntry {

    private final boolean verificationResult;

    private final long lastUpdateTime;

    AutoValue_AppSignatureVerifier_CacheEntry(
            boolean verificationResult,
            long lastUpdateTime) {
        this.verificationResult = verificationResult;
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    boolean getVerificationResult() {
        return verificationResult;
    }

    @Override
    long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public String toString() {
        return "CacheEntry{"
                + "verificationResult=" + verificationResult + ", "
                + "lastUpdateTime=" + lastUpdateTime
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof AppSignatureVerifier.CacheEntry) {
            AppSignatureVerifier.CacheEntry that = (AppSignatureVerifier.CacheEntry) o;
            // Equal only when both outcome and time match, so two entries with the same outcome
            // but different times are unequal.
            return (this.verificationResult == that.getVerificationResult())
                    && (this.lastUpdateTime == that.getLastUpdateTime());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode uses; for true the first step gives
        // 1000003 ^ 1231 = 1001100.
        h$ ^= this.verificationResult ? 1231 : 1237;
        h$ *= 1000003;
        // The high and low 32-bit halves of the time are XORed, then cut to int by the compound
        // assignment.
        h$ ^= (this.lastUpdateTime >>> 32) ^ this.lastUpdateTime;
        return h$;
    }

}
