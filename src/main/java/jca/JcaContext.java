package jca;

import java.security.Provider;

/**
 * The JCA settings of a JWS provider instance.
 */
public class JcaContext {

	/**
	 * Null: the highest-priority installed provider for each algorithm.
	 */
	private Provider provider;

	/**
	 * The provider is returned as is; null means the default provider.
	 */
	public Provider getProvider() {
		return provider;
	}
}
