/*
 * Holds the app's measurement units in one shared system of units: a joule defined as watt times
 * second, a kilocalorie, and a US dollar base unit in a money dimension. Each static field
 * registers its unit in the singleton as it is initialised, so instance must be set before them;
 * registerTyped also maps a quantity type to its unit.
 */
package app.dialog;

import dimension.Dimensions;

import tech.units.indriya.unit.Units;

import javax.measure.MetricPrefix;
import javax.measure.quantity.Energy;

public class UnitRegistry extends tech.units.indriya.AbstractSystemOfUnits {
	/**
	 * Must stay first, because the static initialisers below call register, which reads it.
	 */
	private static final UnitRegistry instance = new UnitRegistry();

	/**
	 * Joule defined as watt times second and registered as the unit for Energy.
	 */
	public static final javax.measure.Unit<Energy> energyJoule =
			registerTyped(new tech.units.indriya.unit.ProductUnit<>(Units.WATT.multiply(Units.SECOND)),
					Energy.class);
	public static final javax.measure.Unit<Energy> energyJouleRef =
			register(unitimpl.UnitWrappers.wrap(energyJoule));

	private static final javax.measure.Unit<Energy> kilocalorie =
			register(MetricPrefix.KILO(Units.JOULE.multiply(4184.0).divide(1000.0)));
	public static final javax.measure.Unit<Energy> kilocalorieRef =
			register(unitimpl.UnitWrappers.wrap(kilocalorie));

	public static final javax.measure.Unit<MoneyType> usdCurrency =
			registerTyped(new tech.units.indriya.unit.BaseUnit<>("USD", Dimensions.MONEY), MoneyType.class);

	@Override
	public String getName() {
		return "App units";
	}

	/**
	 * Adds the unit to the registry and makes it the unit for measureClass; a later registration
	 * for the same class replaces the earlier one.
	 */
	private static <U extends tech.units.indriya.AbstractUnit<?>> U registerTyped(U unit,
			Class<? extends javax.measure.Quantity<?>> measureClass) {
		UnitRegistry registry = instance;
		registry.units.add(unit);
		registry.quantityToUnit.put(measureClass, unit);
		return unit;
	}

	private static <U extends javax.measure.Unit<?>> U register(U unit) {
		instance.units.add(unit);
		return unit;
	}
}
