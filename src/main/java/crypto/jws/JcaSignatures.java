/*
 * Turns a JWS algorithm name into a JCA Signature: RS names map to PKCS#1 v1.5 JCA names, PS names
 * to RSASSA-PSS with explicit parameters. Unknown names and failed provider lookups both surface
 * as JwsException.
 */
package crypto.jws;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.InvalidAlgorithmParameterException;

import jose.JwsException;

/**
 * JCA Signature instances for JWS algorithm names.
 */
class JcaSignatures {

	/**
	 * @param provider null for the default provider
	 */
	static Signature getInstance(String jwsAlgorithmName, Provider provider) throws JwsException {
		try {
			switch (jwsAlgorithmName) {
				case "RS256": return signature("SHA256withRSA", provider);
				case "RS384": return signature("SHA384withRSA", provider);
				case "RS512": return signature("SHA512withRSA", provider);
				// Each PSS variant uses MGF1 with the same digest, a salt as long as the digest
				// output (32 bytes for SHA-256) and trailer field 1.
				case "PS256": return pss(provider, "SHA-256", MGF1ParameterSpec.SHA256, 32);
				case "PS384": return pss(provider, "SHA-384", MGF1ParameterSpec.SHA384, 48);
				case "PS512": return pss(provider, "SHA-512", MGF1ParameterSpec.SHA512, 64);
				default:
					throw new JwsException("Unsupported JWS algorithm " + jwsAlgorithmName);
			}
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
			throw new JwsException("Unsupported " + jwsAlgorithmName + " signature algorithm: " + e.getMessage(), e);
		}
	}

	private static Signature signature(String jcaName, Provider provider) throws NoSuchAlgorithmException {
		// With no provider, the JCA picks the highest-priority installed provider that supports
		// the name.
		return provider != null ? Signature.getInstance(jcaName, provider) : Signature.getInstance(jcaName);
	}

	private static Signature pss(Provider provider, String digest, MGF1ParameterSpec mgf, int saltLength)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		Signature sig = signature("RSASSA-PSS", provider);
		sig.setParameter(new PSSParameterSpec(digest, "MGF1", mgf, saltLength, 1));
		return sig;
	}
}
