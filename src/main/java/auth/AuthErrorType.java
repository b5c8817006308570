package auth;

/**
 * Why an authentication attempt was refused. MAX_ORGS: the account already belongs to the most
 * organizations allowed, so one has to be picked.
 */
public enum AuthErrorType {
    /**
     * The user must pick an organization before authentication can go on.
     */
    MAX_ORGS
}
