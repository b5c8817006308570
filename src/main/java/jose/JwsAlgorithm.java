/*
 * The private constructor limits instances to these six constants, which compare by identity;
 * getName and toString both give the names that JcaSignatures.getInstance accepts.
 */
package jose;

/**
 * A JWS signing algorithm, named as in the JWS "alg" header.
 */
public final class JwsAlgorithm {

	public static final JwsAlgorithm RS256 = new JwsAlgorithm("RS256");
	public static final JwsAlgorithm RS384 = new JwsAlgorithm("RS384");
	public static final JwsAlgorithm RS512 = new JwsAlgorithm("RS512");
	public static final JwsAlgorithm PS256 = new JwsAlgorithm("PS256");
	public static final JwsAlgorithm PS384 = new JwsAlgorithm("PS384");
	public static final JwsAlgorithm PS512 = new JwsAlgorithm("PS512");

	private final String name;

	private JwsAlgorithm(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
