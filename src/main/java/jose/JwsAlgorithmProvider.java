/*
 * Reports the set of JWS algorithms an implementation can handle.
 */
package jose;

import java.util.Set;

public interface JwsAlgorithmProvider {

	Set<JwsAlgorithm> getSupportedAlgorithms();
}
