package app.dialog;

import dimension.Dimensions;

import unitimpl.StandardUnits;

import quantity.EnergyQuantity;

public class UnitRegistry extends unitsystem.UnitSystemBase {
	/**
	 * Created before the unit fields below, because their initializers register into it.
	 */
	private static final UnitRegistry instance = new UnitRegistry();

	/**
	 * Joule defined as watt times second and registered as the unit for EnergyQuantity.
	 */
	public static final measure.MeasureUnit<EnergyQuantity> energyJoule =
			registerTyped(new unitimpl.DerivedMeasureUnit<>(StandardUnits.WATT.multiply(StandardUnits.SECOND)),
					EnergyQuantity.class);
	public static final measure.MeasureUnit<EnergyQuantity> energyJouleRef =
			register(unitimpl.UnitWrappers.wrap(energyJoule));

	/**
	 * One kilocalorie is 4184 joules per 1000 calories, i.e. 4184 J times 1000 / 1000 per kcal;
	 * e.g. 2 kcal = 8368 J.
	 */
	private static final measure.MeasureUnit<EnergyQuantity> kilocalorie =
			register(StandardUnits.JOULE.multiply(4184.0).divide(1000.0));
	public static final measure.MeasureUnit<EnergyQuantity> kilocalorieRef =
			register(unitimpl.UnitWrappers.wrap(kilocalorie));

	public static final measure.MeasureUnit<MoneyType> usdCurrency =
			registerTyped(new unitimpl.SymbolUnit<>("USD", Dimensions.MONEY), MoneyType.class);

	/**
	 * Adds the unit to the registry and maps the quantity class to it, replacing any earlier unit
	 * for that class.
	 */
	private static <U extends unitsystem.AbstractMeasureUnit<?>> U registerTyped(U unit,
			Class<? extends measure.MeasuredValue<?>> measureClass) {
		unitsystem.UnitSystemBase registry = instance;
		registry.registeredUnits.add(unit);
		registry.unitsByQuantity.put(measureClass, unit);
		return unit;
	}

	/**
	 * Adds the unit to the registry without a quantity mapping.
	 */
	private static <U extends measure.MeasureUnit<?>> U register(U unit) {
		instance.registeredUnits.add(unit);
		return unit;
	}
}
