/*
 * Signs JWS content with an RSA private key. The JCA Signature is chosen by the signing input's
 * algorithm name and the provider comes from the inherited JcaContext.
 */
package crypto.jws;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

import jose.JwsException;
import jose.JwsSigner;
import jose.JwsSigningInput;
import util.SignatureValue;

public class RsaPrivateKeySigner extends RsaAlgorithmSupport implements JwsSigner {

	private final PrivateKey privateKey;

	/**
	 * Accepts only keys whose algorithm reports "RSA", ignoring case; any other key throws
	 * IllegalArgumentException.
	 */
	public RsaPrivateKeySigner(PrivateKey key) {
		if (!"RSA".equalsIgnoreCase(key.getAlgorithm())) {
			throw new IllegalArgumentException("The private key algorithm must be RSA");
		}
		this.privateKey = key;
	}

	@Override
	public SignatureValue sign(JwsSigningInput input, byte[] content) throws JwsException {
		Signature sig = JcaSignatures.getInstance(input.getAlgorithmName(), getJcaContext().getProvider());
		try {
			sig.initSign(privateKey);
			sig.update(content);
			return SignatureValue.of(sig.sign());
		} catch (InvalidKeyException e) {
			throw new JwsException("Invalid private RSA key: " + e.getMessage(), e);
		} catch (SignatureException e) {
			throw new JwsException("RSA signature exception: " + e.getMessage(), e);
		}
	}
}
