package dimension;

import javax.measure.Dimension;

import tech.units.indriya.unit.UnitDimension;

/**
 * Dimensions the SI base dimensions lack.
 */
public final class Dimensions {

    /** Money, a base dimension of its own so currency units never convert to physical ones. */
    public static final Dimension MONEY = UnitDimension.parse('$');

    /**
     * The class holds constants only and is never instantiated.
     */
    private Dimensions() {
    }
}
