/*
 * Declares Handle as a javax.measure quantity kind, so its units and arithmetic are typed by
 * Handle.
 */
package app.types;

import javax.measure.Quantity;

public interface Handle extends Quantity<Handle> {
}
