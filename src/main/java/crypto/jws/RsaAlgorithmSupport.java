/*
 * Fixes the supported set to RSA signing with PKCS#1 v1.5 (RS) and PSS (PS) at SHA-256, 384 and
 * 512.
 */
package crypto.jws;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import jose.JwsAlgorithm;

abstract class RsaAlgorithmSupport extends JwsAlgorithmSupport {

	public static final Set<JwsAlgorithm> rsaAlgorithms;

	static {
		// LinkedHashSet keeps insertion order, so listings such as error messages show RS before
		// PS.
		Set<JwsAlgorithm> p = new LinkedHashSet<>();
		p.add(JwsAlgorithm.RS256);
		p.add(JwsAlgorithm.RS384);
		p.add(JwsAlgorithm.RS512);
		p.add(JwsAlgorithm.PS256);
		p.add(JwsAlgorithm.PS384);
		p.add(JwsAlgorithm.PS512);
		rsaAlgorithms = Collections.unmodifiableSet(p);
	}

	protected RsaAlgorithmSupport() {
		super(rsaAlgorithms);
	}
}
