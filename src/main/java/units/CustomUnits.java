package units;

import javax.measure.Unit;
import javax.measure.quantity.Energy;

import app.dialog.MoneyType;
import app.dialog.UnitRegistry;
import tech.units.indriya.function.MultiplyConverter;
import tech.units.indriya.unit.TransformedUnit;
import tech.units.indriya.unit.Units;

/**
 * The app's units that the SI and US customary systems lack. Their symbols are the ones
 * ImpactUnit parses back, so "kWh" and "USD" survive a round trip.
 */
public final class CustomUnits {

    /** 1 kWh = 3,600,000 J. */
    public static final Unit<Energy> KILOWATT_HOUR =
            new TransformedUnit<>("kWh", Units.JOULE, MultiplyConverter.of(3_600_000));

    /**
     * This refers to the registry's own instance, so the two compare as the same unit.
     */
    public static final Unit<MoneyType> US_DOLLAR = UnitRegistry.usdCurrency;

    /** The food calorie, i.e. the kilocalorie (4184 J). */
    public static final Unit<Energy> CALORIE = UnitRegistry.kilocalorieRef;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private CustomUnits() {
    }
}
