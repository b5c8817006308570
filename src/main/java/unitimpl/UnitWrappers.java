package unitimpl;

import javax.measure.Quantity;
import javax.measure.Unit;

import tech.units.indriya.function.AbstractConverter;
import tech.units.indriya.unit.TransformedUnit;

public final class UnitWrappers {

    /**
     * A unit of its own that converts exactly like the wrapped unit (identity converter), so it
     * can be registered separately from it.
     */
    public static <Q extends Quantity<Q>> Unit<Q> wrap(Unit<Q> unit) {
        // The identity converter maps 1 of the new unit to exactly 1 of the wrapped unit.
        return new TransformedUnit<>(unit, AbstractConverter.IDENTITY);
    }

    private UnitWrappers() {
    }
}
