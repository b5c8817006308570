package auth;

import com.microsoft.identity.client.IAccount;

/**
 * Outcome of a Microsoft sign-in: the tokens the app swaps for its own session, and the account to
 * sign out of later.
 */
public class AuthResult {
    /**
     * The tokens are kept as given; the app swaps them for its own session.
     */
    private final String idToken;
    private final String accessToken;
    /**
     * Kept so that sign-out can later remove this account.
     */
    private final IAccount account;

    public AuthResult(String idToken, String accessToken, IAccount account) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.account = account;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public IAccount getAccount() {
        return account;
    }
}
