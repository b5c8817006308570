/*
 * Checked exception for JWS failures, with a message and optional cause.
 */
package jose;

public class JwsException extends Exception {

	public JwsException(String message) {
		super(message);
	}

	public JwsException(String message, Throwable cause) {
		super(message, cause);
	}
}
