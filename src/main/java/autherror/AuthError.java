package autherror;

/**
 * A failed Microsoft sign-in.
 */
public class AuthError extends Exception {
    /**
     * A checked exception, so every failed sign-in must be handled by callers.
     */
    public AuthError(String message) {
        super(message);
    }
}
