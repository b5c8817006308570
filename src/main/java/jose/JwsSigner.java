package jose;

import util.SignatureValue;

/**
 * Being a provider, a signer also reports which algorithms it supports.
 */
public interface JwsSigner extends JwsAlgorithmProvider {

	/**
	 * Signs the content (the JWS signing input's bytes) with the input's algorithm.
	 */
	SignatureValue sign(JwsSigningInput input, byte[] content) throws JwsException;
}
