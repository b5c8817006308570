package app.types;

import app.common.MeasuredValue;

/**
 * Measured value typed over Handle itself, with no members added.
 */
public interface Handle extends MeasuredValue<Handle> {
}
