/*
 * Declares Token as a javax.measure quantity kind, so its units and arithmetic are typed by Token.
 */
package app.types;

import javax.measure.Quantity;

public interface Token extends Quantity<Token> {
}
