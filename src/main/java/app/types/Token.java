package app.types;

import app.common.MeasuredValue;

/**
 * Measured value typed over Token itself, with no members added.
 */
public interface Token extends MeasuredValue<Token> {
}
