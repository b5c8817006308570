package auth;

import autherror.AuthError;

/**
 * Receives the end of an interactive Microsoft sign-in: exactly one of the three calls.
 */
public interface AuthCallback {
    void onSuccess(AuthResult result);

    void onError(AuthError exception);

    /**
     * The user left sign-in, so neither a result nor an error follows.
     */
    void onCancel();
}
