/*
 * Base for JWS algorithm providers that holds the algorithm set a subclass supports. It also holds
 * a JcaContext that supplies the JCA provider used when creating signatures.
 */
package crypto.jws;

import java.util.Collections;
import java.util.Set;

import jose.JwsAlgorithm;
import jose.JwsAlgorithmProvider;
import jca.JcaContext;

abstract class JwsAlgorithmSupport implements JwsAlgorithmProvider {

	private final Set<JwsAlgorithm> supportedAlgorithms;
	private final JcaContext jcaContext = new JcaContext();

	/**
	 * A null set is rejected. Callers get an unmodifiable view and cannot change the set.
	 */
	public JwsAlgorithmSupport(Set<JwsAlgorithm> supportedAlgorithms) {
		if (supportedAlgorithms == null) {
			throw new IllegalArgumentException("The supported JWS algorithm set must not be null");
		}

		// Ensure the supported set cannot be modified after instantiation.
		supportedAlgorithms = Collections.unmodifiableSet(supportedAlgorithms);

		this.supportedAlgorithms = supportedAlgorithms;
	}

	@Override
	public Set<JwsAlgorithm> getSupportedAlgorithms() {
		return supportedAlgorithms;
	}

	public JcaContext getJcaContext() {
		return jcaContext;
	}
}
