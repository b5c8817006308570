package autherror;

/**
 * The user left the sign-in screen before finishing.
 */
public class AuthCancelledError extends AuthError {
    /**
     * As a subclass, a cancel can be told apart from other failures.
     */
    public AuthCancelledError(String message) {
        super(message);
    }
}
