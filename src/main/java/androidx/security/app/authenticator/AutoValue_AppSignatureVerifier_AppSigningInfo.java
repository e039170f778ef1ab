/*
 * Immutable record of an app's signing state: package name, current signatures, an optional
 * signing lineage and a last-update time. Package name and current signatures must be non-null,
 * while the lineage may be null, and equals and hashCode treat a null lineage as equal only to
 * another null lineage. All four values take part in equality, hashing and the string form.
 */
package androidx.security.app.authenticator;

import android.content.pm.Signature;

import java.util.List;

final class AutoValue_AppSignatureVerifier_AppSigningInfo extends AppSignatureVerifier.AppSigningInfo {

    private final String packageName;

    private final List<Signature> currentSignatures;

    private final List<Signature> signingLineage;

    private final long lastUpdateTime;

    AutoValue_AppSignatureVerifier_AppSigningInfo(
            String packageName,
            List<Signature> currentSignatures,
            List<Signature> signingLineage,
            long lastUpdateTime) {
        if (packageName == null) {
            throw new NullPointerException("Null packageName");
        }
        this.packageName = packageName;
        if (currentSignatures == null) {
            throw new NullPointerException("Null currentSignatures");
        }
        this.currentSignatures = currentSignatures;
        // Lineage and update time are stored unchecked; no range is enforced on the time.
        this.signingLineage = signingLineage;
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    String getPackageName() {
        return packageName;
    }

    @Override
    List<Signature> getCurrentSignatures() {
        return currentSignatures;
    }

    @Override
    List<Signature> getSigningLineage() {
        return signingLineage;
    }

    @Override
    long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public String toString() {
        return "AppSigningInfo{"
                + "packageName=" + packageName + ", "
                + "currentSignatures=" + currentSignatures + ", "
                + "signingLineage=" + signingLineage + ", "
                + "lastUpdateTime=" + lastUpdateTime
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof AppSignatureVerifier.AppSigningInfo) {
            AppSignatureVerifier.AppSigningInfo that = (AppSignatureVerifier.AppSigningInfo) o;
            // Lists compare element by element in order, so the same signatures in a different
            // order make the objects unequal.
            return (this.packageName.equals(that.getPackageName()))
                    && (this.currentSignatures.equals(that.getCurrentSignatures()))
                    && ((this.signingLineage == null) ? (that.getSigningLineage() == null) : this.signingLineage.equals(that.getSigningLineage()))
                    && (this.lastUpdateTime == that.getLastUpdateTime());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.packageName.hashCode();
        h$ *= 1000003;
        h$ ^= this.currentSignatures.hashCode();
        h$ *= 1000003;
        h$ ^= (signingLineage == null) ? 0 : this.signingLineage.hashCode();
        h$ *= 1000003;
        // Folds the 64-bit time into the int hash by XORing its high and low halves; the compound
        // assignment keeps the low 32 bits, so a time of 0x100000002 contributes 1 ^ 2 = 3.
        h$ ^= (this.lastUpdateTime >>> 32) ^ this.lastUpdateTime;
        return h$;
    }

}
