package auth;

/**
 * Login providers an organization can allow; the server sends them by these names.
 */
public enum AuthProvider {
    /**
     * The server sends these exact names, so renaming a constant breaks matching them.
     */
    email,
    anon,
    facebook,
    twitter,
    google,
    microsoft,
    okta,
    slack
}
