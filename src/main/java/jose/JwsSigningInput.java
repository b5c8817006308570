package jose;

/**
 * What a signer needs to know besides the bytes to sign: the JWS algorithm.
 */
public class JwsSigningInput {

	private final JwsAlgorithm algorithm;

	public JwsSigningInput(JwsAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Throws NullPointerException when the input was built with a null algorithm.
	 */
	public String getAlgorithmName() {
		return algorithm.getName();
	}
}
