/*
 * Immutable pair of an int result code and an optional message, with equality, hashing and the
 * string form built from both values.
 */
package androidx.security.app.authenticator;

final class AutoValue_AppAuthenticator_AppAuthenticatorResult extends AppAuthenticator.AppAuthenticatorResult {

    private final int resultCode;

    private final String resultMessage;

    AutoValue_AppAuthenticator_AppAuthenticatorResult(
            int resultCode,
            String resultMessage) {
        this.resultCode = resultCode;
        // The message has no null check; a null message is allowed and handled by equals and
        // hashCode.
        this.resultMessage = resultMessage;
    }

    @Override
    int getResultCode() {
        return resultCode;
    }

    @Override
    String getResultMessage() {
        return resultMessage;
    }

    @Override
    public String toString() {
        return "AppAuthenticatorResult{"
                + "resultCode=" + resultCode + ", "
                + "resultMessage=" + resultMessage
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof AppAuthenticator.AppAuthenticatorResult) {
            AppAuthenticator.AppAuthenticatorResult that = (AppAuthenticator.AppAuthenticatorResult) o;
            // Two null messages count as equal; a non-null message is compared with String.equals.
            return (this.resultCode == that.getResultCode())
                    && ((this.resultMessage == null) ? (that.getResultMessage() == null) : this.resultMessage.equals(that.getResultMessage()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.resultCode;
        h$ *= 1000003;
        // A null message contributes 0 to the hash, matching the null-equals-null rule in equals.
        h$ ^= (resultMessage == null) ? 0 : this.resultMessage.hashCode();
        return h$;
    }

}
