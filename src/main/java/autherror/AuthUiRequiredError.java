package autherror;

/**
 * No signed-in account could be used, so the user has to sign in interactively.
 */
public class AuthUiRequiredError extends AuthError {
    /**
     * Catching this subclass tells the caller to show the interactive sign-in.
     */
    public AuthUiRequiredError(String message) {
        super(message);
    }
}
