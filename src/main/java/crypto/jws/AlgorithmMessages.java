/*
 * Builds the error text for a JWS algorithm that is outside the required set.
 */
package crypto.jws;

import java.util.Collection;

import jose.JwsAlgorithm;

class AlgorithmMessages {

	/**
	 * Puts commas between items and "or" before the last: [A, B, C] gives "A, B or C", one item
	 * gives just that item, and an empty collection gives "".
	 */
	private static String joinAlternatives(Collection<?> alternatives) {
		StringBuilder sb = new StringBuilder();
		Object[] array = alternatives.toArray();
		for (int i = 0; i < array.length; i++) {
			if (i != 0) {
				if (i < array.length - 1 ) {
					sb.append(", ");
				} else if (i == array.length - 1) {
					sb.append(" or ");
				}
			}
			sb.append(array[i].toString());
		}
		return sb.toString();
	}

	public static String unsupportedAlgorithmMessage(JwsAlgorithm gotAlgorithm, Collection<JwsAlgorithm> requiredAlgorithm) {
		return "Unsupported JWS algorithm " + gotAlgorithm + ", must be " + joinAlternatives(requiredAlgorithm);
	}
}
